package com.garrotor.advert.mediation;

import com.garrotor.advert.AdLogger;

/**
 * Logs which mediation adapter handles a request.
 */
class MediationValidator {
	static void check(Class<?> adapter) {
		AdLogger.debug("Mediation request through " + adapter.getName());
	}
}
