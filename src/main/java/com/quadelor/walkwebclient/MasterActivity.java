package com.quadelor.walkwebclient;

/** SKELETON: to be written (issue 5). */
public class MasterActivity extends SafeActivity {
}
