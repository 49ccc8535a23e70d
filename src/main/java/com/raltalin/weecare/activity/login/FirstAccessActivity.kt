/*
 * Declares an empty class with no supertype, members or body.
 */
package com.raltalin.weecare.activity.login

class FirstAccessActivity
