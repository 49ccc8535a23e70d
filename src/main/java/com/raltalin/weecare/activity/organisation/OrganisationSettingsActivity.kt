/*
 * Declares OrganisationSettingsActivity as an empty class with no members.
 */
package com.raltalin.weecare.activity.organisation

class OrganisationSettingsActivity
