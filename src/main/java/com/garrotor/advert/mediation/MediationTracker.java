package com.garrotor.advert.mediation;

/** MediationValidator under the name the MoPub adapters use. */
class MediationTracker extends MediationValidator {
	static void track(Class<?> adapter) {
		check(adapter);
	}
}
