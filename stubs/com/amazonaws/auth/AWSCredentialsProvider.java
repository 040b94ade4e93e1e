package com.amazonaws.auth;

/** Stand-in for the AWS Mobile SDK's credentials provider type. */
public interface AWSCredentialsProvider {
}
