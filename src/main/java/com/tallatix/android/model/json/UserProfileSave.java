/*
 * Request for saving profile fields. All four are strings with both getters and setters.
 */
package com.tallatix.android.model.json;

/**
 * 保存个人资料的请求
 */
public class UserProfileSave extends BaseBeen {

    /**
     * The field is spelled nickname here but nickName in UserProfileData, and the birthday formats
     * differ (yyyyMMdd here, yyyy-MM-dd there). Values must be mapped one field at a time when
     * copying between the two classes.
     */
    private String nickname;

    private String email;

    private String gender;

    /** yyyyMMdd */
    private String birthday;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
