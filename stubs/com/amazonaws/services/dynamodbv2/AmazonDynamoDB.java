package com.amazonaws.services.dynamodbv2;

/** Stand-in for the DynamoDB client type (see AmazonDynamoDBClient). */
public interface AmazonDynamoDB {
}
