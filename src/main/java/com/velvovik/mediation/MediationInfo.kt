/*
 * What identifies a mediation unit to the rest of the SDK.
 */
package com.velvovik.mediation

interface MediationInfo
