/*
 * Holds the request, response and error message of one protobuf exchange, each in a MessageUnion
 * that keeps whichever form was last set (raw bytes, a built Message or JSON text) and derives the
 * other forms on first read, caching them. Every conversion passes through the Message form, built
 * with that union's own builder. Once an error report is set, response reads return it instead of
 * the normal response. Each instance takes a sequential id from a counter shared by all instances.
 */
package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;
import com.dalbelix.bloxweb.client.ContentCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

//TODO: Incorporate auto-type detection somehow
//TODO: Add equals and such if needed
public class ProtoBufExchange implements ContentCache {

   /**
    * Shared by all instances; incrementAndGet is atomic, so ids stay distinct across threads and
    * the first exchange gets 1.
    */
   private static AtomicLong _counter = new AtomicLong();
   private long _id;
   public static final String STRICT_JSON = "strict";
   public static final String LOOSE_JSON = "loose";

   /**
    * Maps the mode strings onto JsonFormat strictness levels; an exchange picks one mode for
    * parsing and one for printing.
    */
   private static enum JsonParseMode {
      STRICT(JsonFormat.Strictness.STRICT, STRICT_JSON),
      LOOSE(JsonFormat.Strictness.LOOSE, LOOSE_JSON);
      private final JsonFormat.Strictness _strictness;
      private final String _parseModeString;

      private JsonParseMode(JsonFormat.Strictness strictness, String parseModeString) {
         _strictness = strictness;
         _parseModeString = parseModeString;
      }

      /**
       * Exact, case-sensitive match: "strict" yields STRICT, but "Strict" or null matches nothing
       * and reaches the IllegalArgumentException.
       */
      public static JsonParseMode fromString(String parseModeString) {
         for (JsonParseMode mode : JsonParseMode.values()) {
            if (mode._parseModeString.equals(parseModeString)) {
               return mode;
            }
         }
         throw new IllegalArgumentException("No valid JsonParseMode: "
            + parseModeString);
      }
   }

   /**
    * Each setter drops the other two forms so no stale conversion survives, and the getters fill
    * in missing forms lazily from whatever is left.
    */
   private static class MessageUnion {
      private byte[] _bytes;
      private String _json;
      private Message _message;
      private final Message.Builder _builder;
      private final JsonParseMode _parseMode;
      private final JsonParseMode _printMode;

      public MessageUnion(Message.Builder builder, JsonParseMode parseMode,
            JsonParseMode printMode) {
         this._builder = builder;
         this._parseMode = parseMode;
         this._printMode = printMode;
      }

      /**
       * Copies only the three cached form references, not the builder or modes, so a byte array
       * ends up shared with the other union rather than duplicated.
       */
      public void copyFrom(MessageUnion other) {
         _bytes = other._bytes;
         _message = other._message;
         _json = other._json;
      }

      public void setBytes(byte[] bytes) {
         _bytes = bytes;
         _message = null;
         _json = null;
      }

      public void setMessage(Message message) {
         _bytes = null;
         _message = message;
         _json = null;
      }

      public void setJSON(String json) {
         _bytes = null;
         _message = null;
         _json = json;
      }

      //TODO: Consider using Futures to lazily resolve these
      public byte[] getBytes() throws InvalidProtocolBufferException {
         // Cached after the first conversion; later calls return the same array until a setter
         // replaces it.
         if (_bytes == null) {
            syncToBytes();
         }
         return _bytes;
      }

      public Message getMessage() throws InvalidProtocolBufferException {
         if (_message == null) {
            syncToMessage();
         }
         return _message;
      }

      public String getJSON() throws InvalidProtocolBufferException {
         if (_json == null) {
            syncToJSON();
         }
         return _json;
      }

      private void syncToBytes() throws InvalidProtocolBufferException {
         // Bytes are always produced from the Message, which may itself first be parsed from JSON.
         if (_message == null) {
            syncToMessage();
         }
         _bytes = _message.toByteArray();
      }

      private void syncToMessage() throws InvalidProtocolBufferException {
         // The builder is reused for every parse, so it must be cleared or fields from an earlier
         // merge would carry into the new message.
         _builder.clear();
         if (_bytes != null) {
            _builder.mergeFrom(_bytes);
            _message = _builder.build();
         } else if (_json != null) {
            try {
               JsonFormat jsonFormat =
                  JsonFormatFactory.create(_parseMode._strictness,
                     _printMode._strictness);
               // The JSON text is fed to the parser as UTF-8 bytes; a ParseException is rethrown
               // as InvalidProtocolBufferException so callers handle bad JSON and bad bytes the
               // same way.
               jsonFormat.merge(new ByteArrayInputStream(
                  _json.getBytes(Charsets.UTF_8)), _builder);
               _message = _builder.build();
            } catch (JsonFormat.ParseException parseException) {
               throw new InvalidProtocolBufferException(
                  parseException.toString());
            } catch (IOException ioe) {
               // Wrapped unchecked so the method declares only InvalidProtocolBufferException.
               throw new RuntimeException(ioe);
            }
         } else {
            // Reached when nothing has been set, or after setBytes(null), as happens to the
            // response once setErrorResponse moves it into the error union.
            throw new IllegalStateException(
               "message union does not have bytes, message, nor json");
         }
      }

      private void syncToJSON() throws InvalidProtocolBufferException {
         if (_message == null) {
            syncToMessage();
         }
         // JSON is always printed from the Message, even when the union was filled from bytes.
         JsonFormat jsonFormat =
            JsonFormatFactory.create(_parseMode._strictness,
               _printMode._strictness);
         _json = jsonFormat.printToString(_message);
      }

      /**
       * Checks only the cached Message; the error union is filled only through setMessage, which
       * is how an error response is detected.
       */
      private boolean hasMessage() {
         return _message != null;
      }
   }

   /**
    * Null when built with the response-only constructor, which hasRequest reports.
    */
   private MessageUnion _request;
   private MessageUnion _response;
   /**
    * Holds an ErrorReport.Response; once it has a message, every response getter returns it
    * instead of _response.
    */
   private MessageUnion _error;

   private int _status = 200; // default status OK

   public ProtoBufExchange(Message.Builder requestBldr,
         Message.Builder responseBldr, Optional<String> parseMode,
         Optional<String> printMode) {
      _id = _counter.incrementAndGet();
      // Parsing defaults to strict and printing to loose; for example an empty parseMode with
      // printMode "strict" yields STRICT for both.
      JsonParseMode pm =
         parseMode.isPresent() ? JsonParseMode.fromString(parseMode.get())
            : JsonParseMode.fromString(STRICT_JSON);
      JsonParseMode prm =
         printMode.isPresent() ? JsonParseMode.fromString(printMode.get())
            : JsonParseMode.fromString(LOOSE_JSON);
      // All three unions share the same modes but each has its own builder.
      _request = new MessageUnion(requestBldr, pm, prm);
      _response = new MessageUnion(responseBldr, pm, prm);
      _error =
         new MessageUnion(ErrorReport.Response.newBuilder(), pm, prm);
   }

   // response-only exchange; no request union is created
   public ProtoBufExchange(Message.Builder responseBldr,
         Optional<String> parseMode, Optional<String> printMode) {
      _id = _counter.incrementAndGet();
      JsonParseMode pm =
         parseMode.isPresent() ? JsonParseMode.fromString(parseMode.get())
            : JsonParseMode.fromString(STRICT_JSON);
      JsonParseMode prm =
         printMode.isPresent() ? JsonParseMode.fromString(printMode.get())
            : JsonParseMode.fromString(LOOSE_JSON);
      _response = new MessageUnion(responseBldr, pm, prm);
      _error =
         new MessageUnion(ErrorReport.Response.newBuilder(), pm, prm);
   }

   public ProtoBufExchange(Message.Builder responseBldr,
         Optional<String> mode) {
      // One mode string drives both parsing and printing.
      this(responseBldr, mode, mode);
   }

   public ProtoBufExchange(Message.Builder requestBldr,
         Message.Builder responseBldr, Optional<String> mode) {
      this(requestBldr, responseBldr, mode, mode);
   }

   public ProtoBufExchange(Message request, Message.Builder responseBldr) {
      // The empty mode keeps the strict-parse, loose-print defaults, and the request builder comes
      // from the message's own type.
      this(request.newBuilderForType(), responseBldr, Optional.empty());

      _request.setMessage(request);
   }

   public long getId() {
      return _id;
   }

   public boolean hasRequest() {
      return this._request != null;
   }

   /**
    * Both exchanges must have a request union.
    */
   public void copyRequestFrom(ProtoBufExchange other) {
      _request.copyFrom(other._request);
   }

   public void copyResponseFrom(ProtoBufExchange other) {
      _response.copyFrom(other._response);
   }

   public void setRequestBytes(byte[] bytes) {
      _request.setBytes(bytes);
   }

   public void setResponseBytes(byte[] bytes) {
      _response.setBytes(bytes);
   }

   public byte[] getRequestBytes() throws InvalidProtocolBufferException {
      return _request.getBytes();
   }

   public byte[] getResponseBytes() throws InvalidProtocolBufferException {
      // An error report takes precedence over the normal response.
      return hasErrorResponse() ? _error.getBytes() : _response.getBytes();
   }

   public void setRequestJSON(String json) {
      _request.setJSON(json);
   }

   public void setResponseJSON(String json) {
      _response.setJSON(json);
   }

   public String getRequestJSON() throws InvalidProtocolBufferException {
      return _request.getJSON();
   }

   public String getResponseJSON() throws InvalidProtocolBufferException {
      return hasErrorResponse() ? _error.getJSON() : _response.getJSON();
   }

   /**
    * Opaque slot for callers; nothing in this class reads it.
    */
   private Object _storage;

   public void setStorage(Object storageArg) {
      _storage = storageArg;
   }

   public Object getStorage() {
      return _storage;
   }

   public void setRequestMessage(Message message) {
      _request.setMessage(message);
   }

   public void setResponseMessage(Message message) {
      _response.setMessage(message);
   }

   public void setErrorResponse(ErrorReport.Response error, int status) {
      _error.setMessage(error);
      _status = status;
   }

   public void setErrorResponse(int status) throws InvalidProtocolBufferException {
      // Status is stored first, so it sticks even when the response is not an error report and the
      // parse below is abandoned.
      _status = status;
      try {
         // If an error is already set, this parses the existing error bytes rather than the normal
         // response.
         ErrorReport.Response error = ErrorReport.Response.parseFrom(getResponseBytes());
         if (error.getUnknownFields().asMap().size() == 0) {
            // there is only a valid error response if there are no unknown
            // fields; otherwise, unspecified response fields would be returned
            // as unknown fields
            _error.setMessage(error);
            // Clearing the normal response leaves the error union as the only response source.
            _response.setBytes(null);
         }
      } catch (Exception e) {
         // ignore, probably not an error response
      }
   }

   public boolean hasErrorResponse() {
      return _error.hasMessage();
   }

   public Message getRequestMessage() throws InvalidProtocolBufferException {
      return _request.getMessage();
   }

   public Message getResponseMessage() throws InvalidProtocolBufferException {
      return hasErrorResponse() ? _error.getMessage() : _response.getMessage();
   }

   /**
    * A union's builder is whatever was passed to its constructor, so it can be null.
    */
   public boolean hasRequestBuilder() {
      return _request != null && _request._builder != null;
   }

   public boolean hasResponseBuilder() {
      return _response != null && _response._builder != null;
   }

   @Override
   public byte[] getContent() throws IOException {
      // The cached content is the response bytes, the error report's when one is set.
      return getResponseBytes();
   } 

   /**
    * Only stored here; no setter in this class checks it.
    */
   private boolean _readonly = false;

   public boolean isReadonly() {
      return _readonly;
   }

   public void setReadonly(boolean readonly) {
      _readonly = readonly;
   }

   public int getStatus() {
      return _status;
   }

   public void setStatus(int status) {
      _status = status;
   }
}
