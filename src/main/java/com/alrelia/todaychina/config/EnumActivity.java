/*
 * Lists activity names as constants, plus a NONE value.
 */
package com.alrelia.todaychina.config;

public enum EnumActivity {
    NONE,
    WebviewActivity,
    SearchActivity,
    DetailActivity,
    FeedbackActivity,
    LoginActivity,
    PersonalActivity
}
