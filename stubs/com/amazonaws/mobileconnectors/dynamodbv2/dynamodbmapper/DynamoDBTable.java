package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the DynamoDB mapper's table annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamoDBTable {
	String tableName();
}
