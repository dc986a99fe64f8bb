/*
 * Gson fills this reply of the account server, with SerializedName giving the JSON keys that
 * differ from the Java names, such as user_id and chat_user. Keys absent from the JSON leave their
 * fields null. UserApiClient hands back an empty instance when the request or the parsing fails,
 * so getCode() and getMessage() are then both null, and callers must allow for null before
 * comparing the code with "0".
 */
package com.melberex.finance.mxxxx.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the account server: code "0" on success, msg (null when the server could not be
 * reached), and the user (with the chat user when the account has one).
 */
public class ApiResponse {

    private String code;
    private String msg;
    private User user;
    /**
     * Null when the reply has no chat_user key, so callers check it before reading the chat user
     * id or avatars.
     */
    @SerializedName("chat_user")
    private ChatUser chatUser;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public User getUser() {
        return user;
    }

    public ChatUser getChatUser() {
        return chatUser;
    }

    /**
     * Nested account record inside the reply; its token is what UserApiClient's name and password
     * changes send with the user id.
     */
    public static class User {
        /** "1" a user, "21" an adviser. */
        @SerializedName("type")
        private String userType;
        @SerializedName("user_id")
        private String userId;
        @SerializedName("adviser_id")
        private String adviserId;
        private String name;
        private String avatar;
        @SerializedName("avatar_small")
        private String avatarSmall;
        @SerializedName("avatar_original")
        private String avatarOriginal;
        private String token;
        private String key;
        /**
         * Set only when the server includes it; per UserApiClient, the verify-code login reply is
         * the one that carries it.
         */
        private String password;

        public String getUserType() {
            return userType;
        }

        public String getUserId() {
            return userId;
        }

        public String getAdviserId() {
            return adviserId;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getAvatarSmall() {
            return avatarSmall;
        }

        public String getAvatarOriginal() {
            return avatarOriginal;
        }

        public String getToken() {
            return token;
        }

        public String getKey() {
            return key;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class ChatUser {
        @SerializedName("chat_user_id")
        private String chatUserId;
        @SerializedName("avatar_small")
        private String avatarSmall;
        @SerializedName("avatar_original")
        private String avatarOriginal;

        public String getChatUserId() {
            return chatUserId;
        }

        public String getAvatarSmall() {
            return avatarSmall;
        }

        public String getAvatarOriginal() {
            return avatarOriginal;
        }
    }
}
