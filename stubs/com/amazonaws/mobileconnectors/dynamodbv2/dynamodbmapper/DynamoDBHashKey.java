package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the DynamoDB mapper's hash key annotation, put on the key's getter. */
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamoDBHashKey {
	String attributeName() default "";
}
