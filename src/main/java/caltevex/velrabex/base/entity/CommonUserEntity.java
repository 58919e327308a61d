/*
 * A simple holder for a user id, two tokens, a user type, and the login type and value. It has
 * hand-written accessors and no checks.
 */
package caltevex.velrabex.base.entity;

/**
 * The signed-in user of a session (user login answer).
 */
public class CommonUserEntity {
    private Long id;
    /**
     * The snake_case field names carry over into the accessors, such as getApp_user_token, so
     * callers must use those exact names.
     */
    private String app_user_token;
    private String app_recycler_token;
    private String user_type;
    private String loginType;
    private String loginValue;

    /**
     * The empty constructor leaves every field null.
     */
    public CommonUserEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApp_user_token() {
        return app_user_token;
    }

    public void setApp_user_token(String app_user_token) {
        this.app_user_token = app_user_token;
    }

    public String getApp_recycler_token() {
        return app_recycler_token;
    }

    public void setApp_recycler_token(String app_recycler_token) {
        this.app_recycler_token = app_recycler_token;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginValue() {
        return loginValue;
    }

    public void setLoginValue(String loginValue) {
        this.loginValue = loginValue;
    }
}
