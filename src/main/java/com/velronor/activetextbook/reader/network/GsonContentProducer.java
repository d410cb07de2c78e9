/*
 * Streams a Java object to an HTTP entity body as JSON with Gson. The encoding and the
 * null-serialization choice are fixed when the producer is built. Each writeTo call serializes the
 * same object again.
 */
package com.velronor.activetextbook.reader.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.ContentProducer;

public class GsonContentProducer<T> implements ContentProducer {

  private final T mObject;
  private final String mContentEncoding;

  private Gson mGson = null;

  /**
   * @param object
   *            a POJO that may contain other POJOs
   * @param contentEncodingArg
   *            the encoding used in the StringEntity
   * @param isSerializeNull
   *            if gson will serialize nulls
   */
  public GsonContentProducer(T object,
                             String contentEncodingArg,
                             boolean isSerializeNull) {
    mObject = object;
    // A null encoding falls back to UTF-8, so writeTo never builds its writer with a null charset
    // name.
    if (contentEncodingArg == null) {
      mContentEncoding = "UTF-8";
    } else {
      mContentEncoding = contentEncodingArg;
    }

    if (isSerializeNull) {
      mGson = new GsonBuilder().serializeNulls().create();
    } else {
      mGson = new Gson();
    }
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    JsonWriter writer = new JsonWriter(new OutputStreamWriter(outstream,
        mContentEncoding));
    // Passing the runtime class rather than T makes Gson serialize the fields of the actual
    // subclass, not just those of the declared type.
    mGson.toJson(mObject, mObject.getClass(), writer);
    // Closing the JsonWriter flushes the buffered text and also closes outstream through the
    // wrapping OutputStreamWriter.
    writer.close();
  }

}
