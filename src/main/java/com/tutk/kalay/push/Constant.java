/*
 * Shared string keys for the token-result broadcast: the action name, the extra names for outcome
 * and push type, and the values those extras carry.
 */
package com.tutk.kalay.push;

public class Constant {
    public static final String UID = "222PLVTFDYAVKW96111A";
    public static final String GET_TOKEN_ACTION = "get_token_action";
    public static final String PUSH_TOKEN = "push_token";
    public static final String PUSH_TOKEN_FAILD="push_token_faild";
    public static final String PUSH_TOKEN_SUCCESS="push_token_success";
    public static final String PUSH_TYPE = "push_type";
    public static final String PUSH_TYPE_XINGE= "push_type_xinge";
    public static final String PUSH_TYPE_FCM="push_type_fcm";
}
