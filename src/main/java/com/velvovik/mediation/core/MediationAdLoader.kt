/*
 * What an adapter returns for a load it started.
 */
package com.velvovik.mediation.core

interface MediationAdLoader
