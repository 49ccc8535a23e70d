package com.raltalin.weecare.network

//Cloud function and firebase keys
private const val FUNCTION_UPDATE_NAME_SURNAME = "updateUserNameAndSurname"
private const val FUNCTION_CHECK_PHONE = "checkIfPhoneExists"
private const val FUNCTION_CHECK_EMAIL = "checkIfEmailExists"
private const val FUNCTION_ADD_USER = "addUser"

/**
 * These keys must match the field names stored in the users collection.
 */
private const val FIREBASE_KEY_PHONE = "phone"
private const val FIREBASE_KEY_NAME = "name"
private const val FIREBASE_KEY_SURNAME = "surname"
private const val FIREBASE_KEY_PUSH_TOKEN = "pushToken"
private const val FIREBASE_KEY_BEACON_CODE = "beacon_code"
private const val FIREBASE_COLLECTION_USERS = "users"

//Email register and recover variables
private const val DELAY_EMAIL_CONFIRMATION_CHECK = 5000L
/**
 * 10,000,000 ms is about 2.8 hours. Polling every 5000 ms, that allows up to 2000 confirmation
 * checks.
 */
private const val TIMEOUT_EMAIL_CONFIRMATION = 10000000L
