package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for the DynamoDB object mapper. It saves a @DynamoDBTable object under the value of
 * its @DynamoDBHashKey getter in the stand-in client's table, as a serialized copy, and loads a
 * fresh copy back; an unknown key loads null.
 */
public class DynamoDBMapper {
	public DynamoDBMapper(AmazonDynamoDB client) {
	}

	public void save(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			Map<Object, byte[]> table = table(object.getClass());
			synchronized (table) {
				table.put(hashKey(object), bytes.toByteArray());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public <T> T load(Class<T> type, Object hashKey) {
		Map<Object, byte[]> table = table(type);
		byte[] record;
		synchronized (table) {
			record = table.get(hashKey);
		}
		if (record == null) {
			return null;
		}
		try {
			return type.cast(new ObjectInputStream(new ByteArrayInputStream(record)).readObject());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<Object, byte[]> table(Class<?> type) {
		return AmazonDynamoDBClient.table(type.getAnnotation(DynamoDBTable.class).tableName());
	}

	private static Object hashKey(Object object) throws Exception {
		for (Method m : object.getClass().getMethods()) {
			if (m.isAnnotationPresent(DynamoDBHashKey.class)) {
				return m.invoke(object);
			}
		}
		throw new IllegalArgumentException("no @DynamoDBHashKey on " + object.getClass());
	}
}
