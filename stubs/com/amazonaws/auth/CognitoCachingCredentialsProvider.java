package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for AWS Cognito's caching credentials provider. Cognito can't be had here; this keeps
 * the identity pool and region the app names.
 */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
	public final String identityPoolId;
	public final Regions region;

	public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
		this.identityPoolId = identityPoolId;
		this.region = region;
	}
}
