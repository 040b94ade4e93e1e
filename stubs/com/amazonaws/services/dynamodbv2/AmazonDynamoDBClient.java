package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DynamoDB client. DynamoDB can't be had here; the tables live in this process,
 * one map of records by hash key per table, shared by every client.
 */
public class AmazonDynamoDBClient implements AmazonDynamoDB {
	static final Map<String, Map<Object, byte[]>> tables = new HashMap<String, Map<Object, byte[]>>();
	public final AWSCredentialsProvider credentials;
	public Region region;

	public AmazonDynamoDBClient(AWSCredentialsProvider credentials) {
		this.credentials = credentials;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	/** The records of a table, created on first use. */
	public static synchronized Map<Object, byte[]> table(String name) {
		Map<Object, byte[]> table = tables.get(name);
		if (table == null) {
			table = new HashMap<Object, byte[]>();
			tables.put(name, table);
		}
		return table;
	}
}
