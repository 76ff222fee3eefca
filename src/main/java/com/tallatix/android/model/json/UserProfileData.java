/*
 * Holds editable profile values and provides a clone to make a copy. Comparing a copy with the
 * original through equals shows whether any of the four editable fields changed.
 */
package com.tallatix.android.model.json;

import android.text.TextUtils;

/**
 * 个人资料。equals 比较可编辑的四项，用来判断资料是否被修改。
 */
public class UserProfileData implements Cloneable {

    private String userImage;

    private String nickName;

    private String email;

    /** yyyy-MM-dd */
    private String birthday;

    /** M 或 F */
    private String gender;

    public String getUserImage() {
        return userImage;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    @Override
    public UserProfileData clone() {
        // super.clone makes a shallow copy. That is enough here because every field is an
        // immutable String. The catch cannot run, since the class implements Cloneable.
        try {
            return (UserProfileData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // userImage is left out of the comparison, so two objects that differ only in their image
        // are equal. The instanceof check also rejects null.
        if (!(obj instanceof UserProfileData)) {
            return false;
        }
        UserProfileData other = (UserProfileData) obj;
        // TextUtils.equals treats two nulls as equal, so two null emails match, but null and "" do
        // not.
        return TextUtils.equals(nickName, other.nickName) && TextUtils.equals(email, other.email)
                && TextUtils.equals(birthday, other.birthday) && TextUtils.equals(gender, other.gender);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects produce the same hash. A null
        // field becomes the text "null" in the joined string.
        return (nickName + "|" + email + "|" + birthday + "|" + gender).hashCode();
    }
}
