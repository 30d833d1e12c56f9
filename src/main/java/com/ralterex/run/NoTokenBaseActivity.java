package com.ralterex.run;

/**
 * Base of the screens used before a user has a token (login, password reset, first start).
 */
public class NoTokenBaseActivity extends BaseActivity {
}
