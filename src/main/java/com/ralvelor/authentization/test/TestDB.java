/*
 * A servlet mapped to /TestDB that, on GET or POST, reads from two MongoDB hosts in turn and
 * writes each document it finds to the response as JSON, followed by the elapsed milliseconds.
 * Each host name comes from a system property and falls back to a default. The first test uses 5
 * ms limits and probes the server before reading. The second test also looks up one session record
 * by email and prints its nested fields to standard output. doGet closes the response stream once
 * both tests have run.
 */
package com.ralvelor.authentization.test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.json.JSONTokener;

/**
 * Servlet implementation class TestDB
 */
@WebServlet("/TestDB")
public class TestDB extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest request,
	 * javax.servlet.http.HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Prints the context attribute "myattr" to the server log, which shows null when it is not
		// set.
		System.out.println(request.getServletContext().getAttribute("myattr"));
		ServletOutputStream out = response.getOutputStream();
		testBrno(out);
		testDismain(out);
		// nextValue reads one complete value, so tok holds the object that ends at the first
		// closing brace.
		JSONTokener json = new JSONTokener("{\"CAS_USERNAME\":\"u10001\",\"_CAS_TOKEN\":\"ST-0-TOKEN_PLACEHOLDER\"}\"");
		Object tok = json.nextValue();

		tok.toString();
		// Both tests write before this point; closing the stream ends the response.
		out.close();
	}

	private void testBrno(ServletOutputStream out) throws IOException {
		long start = System.currentTimeMillis();
		out.println("Test Mongo DB Brno");
		// These driver limits are in milliseconds, so an unreachable host fails within a few
		// milliseconds.
		MongoClientOptions options = new MongoClientOptions.Builder().connectTimeout(5).socketTimeout(5).maxWaitTime(5)
				.serverSelectionTimeout(5)
				.build();
		MongoClient mongoClient = new MongoClient(System.getProperty("testdb.brnoHost", "mongo-brno.example"), options);
		try {
			// The replica set status call is the connectivity probe; if it throws, the catch
			// writes the elapsed time and skips the read.
			System.out.println(mongoClient.getReplicaSetStatus());
		} catch (Exception e) {
			out.println(" error " + (System.currentTimeMillis() - start));
			mongoClient.close();
			return;
		}
		MongoDatabase db = mongoClient.getDatabase("test");
		MongoCollection<Document> coll = db.getCollection("restaurants");
		FindIterable<Document> cursor = coll.find();
		MongoCursor<Document> it = cursor.iterator();
		try {
			while (it.hasNext()) {
				Document dbObject = it.next();
				System.out.println(dbObject.get("_id"));
				System.out.println(dbObject.get("addr"));
				out.println(dbObject.toJson());
			}
		} finally {
			// The finally block closes the cursor and client even if a write fails, but then the
			// timing line is not written.
			it.close();
			mongoClient.close();
		}
		// For example, a start of 1000 and an end of 1240 prints 240.
		long end = System.currentTimeMillis();
		out.println("Time [ms] = " + (end - start));
	}

	private void testDismain(ServletOutputStream out) throws IOException {
		long start = System.currentTimeMillis();
		out.println("Test Mongo DB dismain");
		// This client has default options and no probe, so connection waits follow the driver
		// defaults.
		MongoClient mongoClient = new MongoClient(System.getProperty("testdb.dismainHost", "sessions-db.example"));
		MongoDatabase db = mongoClient.getDatabase("mfact");
		MongoCollection<Document> coll = db.getCollection("sessions");
		FindIterable<Document> cursor = coll.find();
		MongoCursor<Document> it = cursor.iterator();
		try {
			while (it.hasNext()) {
				Document dbObject = it.next();
				out.println(dbObject.toJson());
			}
		} finally {
			it.close();
		}
		long end = System.currentTimeMillis();
		// This time covers only the full scan, not the lookup that follows.
		out.println("Time [ms] = " + (end - start));

		@SuppressWarnings("deprecation")
		BasicDBObject query = new BasicDBObject("email", "u10001");
		// first() returns the first document whose email equals "u10001", or null when none match.
		cursor = coll.find(query);
		Document doc = cursor.first();
		System.out.println(doc);
		if (doc != null) {
			Object sessionDataObj = doc.get("session_data");
			System.out.println(sessionDataObj);
			// Only an ArrayList value is walked; for each element that has an "mfact" entry, its
			// device and board strings are printed.
			if (sessionDataObj instanceof ArrayList) {
				ArrayList<Document> list = (ArrayList<Document>) sessionDataObj;
				for (Document sessionDataDoc : list) {
					Object mfactObj = sessionDataDoc.get("mfact");
					if (mfactObj != null) {
						System.out.println(mfactObj);
						Document mfactDoc = (Document) mfactObj;
						System.out.println(mfactDoc.getString("device"));
						System.out.println(mfactDoc.getString("board"));
					}
				}
			}
		}
		mongoClient.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest req,
	 * javax.servlet.http.HttpServletResponse resp)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}

}
