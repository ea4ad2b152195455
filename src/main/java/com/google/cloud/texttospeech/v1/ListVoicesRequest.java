/*
 * Holds a protobuf message with one string field, number 1, kept as either a String or a
 * ByteString and converted on demand by D() and y(), each caching its result back into the field.
 * The private stream constructor, reached through PARSER and every static parseFrom overload,
 * fills that field and the unknown-field set. writeTo and getSerializedSize serialize the message,
 * and equals and hashCode compare and hash it. The nested Builder holds its own copy of the value
 * and builds a message through buildPartial. The builder and the parser reach the message's
 * private state through the public tag constructors and the static accessors Fp, Gp, Hp and Ip.
 */
package com.google.cloud.texttospeech.v1;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class ListVoicesRequest extends GeneratedMessageV3 implements ListVoicesRequestOrBuilder {
   private static final long serialVersionUID = 0L;
   public static final int e = 1;
   /**
    * Holds the field 1 value as either a String or a ByteString; D() and y() replace it with
    * whichever form they last produced, so readers must handle both types.
    */
   private volatile Object h;
   /**
    * Tri-state cache for isInitialized: -1 means not yet computed, 1 means true and 0 means false.
    */
   private byte memoizedIsInitialized = -1;
   /**
    * Shared empty instance, with h set to "" by the no-argument constructor; toBuilder and the
    * builder's mergeFrom compare against it by identity.
    */
   private static final ListVoicesRequest DEFAULT_INSTANCE = new ListVoicesRequest();
   private static final Parser<ListVoicesRequest> PARSER = new AbstractParser<ListVoicesRequest>() {
      @Override
      public ListVoicesRequest z(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return new ListVoicesRequest(input, extensionRegistry, null);
      }
   };

   private ListVoicesRequest(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
   }

   private ListVoicesRequest() {
      this.h = "";
   }

   @Override
   public Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new ListVoicesRequest();
   }

   @Override
   public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
   }

   /**
    * Reads tags until the end of input or a tag the unknown-field handler refuses, and keeps
    * unrecognized fields so they are written back out unchanged by writeTo.
    */
   private ListVoicesRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      this();
      Objects.requireNonNull(extensionRegistry);
      UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

      try {
         boolean done = false;

         while(!done) {
            int tag = input.Y();
            // A tag of 0 signals the end of the input, and 10 is field 1 with wire type 2 (1 << 3
            // | 2 = 10); any other tag, including field 1 with a different wire type, goes to the
            // default branch.
            switch(tag) {
            case 0:
               done = true;
               break;
            case 10:
               String s = input.X();
               this.h = s;
               break;
            default:
               if (!qp(input, unknownFields, extensionRegistry, tag)) {
                  done = true;
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         // Attaching this partly filled message lets Builder.mergeFrom recover whatever was read
         // before the failure.
         throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
         throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
      } finally {
         // Runs on success and on failure, so even an unfinished message carries the unknown
         // fields read so far.
         this.unknownFields = unknownFields.build();
         this.Zo();
      }

   }

   public static final Descriptors.Descriptor getDescriptor() {
      return ja.h_2.a;
   }

   @Override
   public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return ja.h_2.b.ensureFieldAccessorsInitialized(ListVoicesRequest.class, ListVoicesRequest.Builder.class);
   }

   /**
    * Returns the String form, converting a ByteString once through bs.X() and storing the result
    * so later calls skip the conversion.
    */
   @Override
   public String D() {
      Object ref = this.h;
      if (ref instanceof String) {
         return (String)ref;
      } else {
         ByteString bs = (ByteString)ref;
         String s = bs.X();
         this.h = s;
         return s;
      }
   }

   /**
    * Returns the byte form, encoding a String as UTF-8 once and storing the ByteString so later
    * calls and writeTo reuse it.
    */
   @Override
   public ByteString y() {
      Object ref = this.h;
      if (ref instanceof String) {
         ByteString b = ByteString.copyFromUtf8((String) ref);
         this.h = b;
         return b;
      } else {
         return (ByteString)ref;
      }
   }

   /**
    * Nothing in this class sets the cache to 0, so the first call stores 1 and every call returns
    * true.
    */
   @Override
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   @Override
   public void writeTo(CodedOutputStream output) throws IOException {
      // An empty value is left out of the output entirely, so a message holding "" serializes to
      // just its unknown fields; this.h is a ByteString at the write because y() has just cached
      // one.
      if (!this.y().isEmpty()) {
         writeString(output, 1, this.h);
      }

      this.unknownFields.writeTo(output);
   }

   @Override
   public int getSerializedSize() {
      // -1 marks a size not yet computed; the stored result is reused on later calls.
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         // The empty check mirrors writeTo so the computed size matches the bytes written.
         if (!this.y().isEmpty()) {
            size += computeStringSize(1, this.h);
         }

         size += this.unknownFields.getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Messages of other types fall through to the superclass comparison; two ListVoicesRequest
    * objects are equal when their field 1 strings and their unknown fields match.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof ListVoicesRequest)) {
         return super.equals(obj);
      } else {
         ListVoicesRequest other = (ListVoicesRequest)obj;
         // Comparing the String forms makes a String-backed message equal to a ByteString-backed
         // one with the same text.
         if (!this.D().equals(other.D())) {
            return false;
         } else if (!this.unknownFields.equals(other.unknownFields)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public int hashCode() {
      // Zero means not yet computed, so a message whose hash works out to exactly 0 is recomputed
      // on each call.
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         // Mixes in the field number 1 before the field value, using the same multipliers in a
         // fixed order, so equal messages always get equal hashes.
         hash = 37 * hash + 1;
         hash = 53 * hash + this.D().hashCode();
         hash = 29 * hash + this.unknownFields.hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   public static ListVoicesRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return PARSER.x(data);
   }

   public static ListVoicesRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.i(data, extensionRegistry);
   }

   public static ListVoicesRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return PARSER.e(data);
   }

   public static ListVoicesRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.b(data, extensionRegistry);
   }

   public static ListVoicesRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.a(data);
   }

   public static ListVoicesRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.k(data, extensionRegistry);
   }

   public static ListVoicesRequest parseFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.up(PARSER, input);
   }

   public static ListVoicesRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.vp(PARSER, input, extensionRegistry);
   }

   public static ListVoicesRequest parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.op(PARSER, input);
   }

   public static ListVoicesRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.pp(PARSER, input, extensionRegistry);
   }

   public static ListVoicesRequest parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageV3.sp(PARSER, input);
   }

   public static ListVoicesRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.tp(PARSER, input, extensionRegistry);
   }

   @Override
   public Builder newBuilderForType() {
      return newBuilder();
   }

   public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static Builder newBuilder(ListVoicesRequest prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   @Override
   public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a fresh builder; any other message is
      // merged into a fresh builder, which skips an empty field 1.
      return this == DEFAULT_INSTANCE ? new Builder((ListVoicesRequest$a) null) : (new Builder((ListVoicesRequest$a) null)).mergeFrom(this);
   }

   @Override
   public Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent, (ListVoicesRequest$a) null);
      return builder;
   }

   public static ListVoicesRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static Parser<ListVoicesRequest> parser() {
      return PARSER;
   }

   @Override
   public Parser<ListVoicesRequest> getParserForType() {
      return PARSER;
   }

   @Override
   public ListVoicesRequest getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }

   // Constructors and static accessors through which the nested parser and builder reach private state.
   public ListVoicesRequest(GeneratedMessageV3.Builder builder, ListVoicesRequest$a tag) {
      this(builder);
   }

   public ListVoicesRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry, ListVoicesRequest$a tag) throws InvalidProtocolBufferException {
      this(input, extensionRegistry);
   }

   public static boolean Ep() {
      return GeneratedMessageV3.c;
   }

   /**
    * Returns the raw stored object, String or ByteString, without conversion, so the builder
    * copies whichever form is present.
    */
   public static Object Fp(ListVoicesRequest request) {
      return request.h;
   }

   /**
    * Replaces the stored value with the given object and returns it; buildPartial uses this to
    * pass the builder's value into the new message.
    */
   public static Object Gp(ListVoicesRequest request, Object value) {
      return request.h = value;
   }

   public static UnknownFieldSet Hp(ListVoicesRequest request) {
      return request.unknownFields;
   }

   public static Parser Ip() {
      return PARSER;
   }

   /**
    * Throws IllegalArgumentException when the bytes are not valid UTF-8, which keeps the builder's
    * ByteString setter from storing text that D() could not round-trip.
    */
   public static void Jp(ByteString input) throws IllegalArgumentException {
      AbstractMessageLite.checkByteStringIsUtf8(input);
   }

   /**
    * Collects a field 1 value and an unknown-field set, then copies them into a new
    * ListVoicesRequest in buildPartial.
    */
   public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements ListVoicesRequestOrBuilder {
      /**
       * Builder-side copy of field 1, held as String or ByteString under the same lazy conversion
       * rules as the message's h.
       */
      private Object e;

      public static final Descriptors.Descriptor getDescriptor() {
         return ja.h_2.a;
      }

      @Override
      public GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
         return ja.h_2.b.ensureFieldAccessorsInitialized(ListVoicesRequest.class, ListVoicesRequest.Builder.class);
      }

      private Builder() {
         this.e = "";
         this.maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessageV3.BuilderParent parent) {
         super(parent);
         this.e = "";
         this.maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
         ListVoicesRequest.Ep();
      }

      @Override
      public Builder clear() {
         super.clear();
         this.e = "";
         return this;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
         return ja.h_2.a;
      }

      @Override
      public ListVoicesRequest getDefaultInstanceForType() {
         return ListVoicesRequest.getDefaultInstance();
      }

      /**
       * Because the message's isInitialized always reports true, this behaves like buildPartial
       * and never throws for this message type.
       */
      @Override
      public ListVoicesRequest build() {
         ListVoicesRequest result = this.buildPartial();
         if (!result.isInitialized()) {
            throw AbstractMessage.Builder.newUninitializedMessageException(result);
         } else {
            return result;
         }
      }

      /**
       * The new message receives the builder's stored object as is, whether it is a String or a
       * ByteString.
       */
      @Override
      public ListVoicesRequest buildPartial() {
         ListVoicesRequest result = new ListVoicesRequest(this, (ListVoicesRequest$a) null);
         ListVoicesRequest.Gp(result, this.e);
         this.jp();
         return result;
      }

      @Override
      public Builder clone() {
         return super.clone();
      }

      @Override
      public Builder c1(Descriptors.FieldDescriptor field, Object value) {
         return super.c1(field, value);
      }

      @Override
      public Builder clearField(Descriptors.FieldDescriptor field) {
         return super.clearField(field);
      }

      @Override
      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
         return super.clearOneof(oneof);
      }

      @Override
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
         return super.setRepeatedField(field, index, value);
      }

      @Override
      public Builder U3(Descriptors.FieldDescriptor field, Object value) {
         return super.U3(field, value);
      }

      /**
       * Messages of this exact type take the field-specific merge; any other Message goes through
       * the superclass's generic merge.
       */
      @Override
      public Builder mergeFrom(Message other) {
         if (other instanceof ListVoicesRequest) {
            return this.mergeFrom((ListVoicesRequest)other);
         } else {
            super.mergeFrom(other);
            return this;
         }
      }

      /**
       * Merging the shared default instance is a no-op, returning this builder unchanged.
       */
      public Builder mergeFrom(ListVoicesRequest other) {
         if (other == ListVoicesRequest.getDefaultInstance()) {
            return this;
         } else {
            // Only a non-empty value overwrites the builder's value, so merging a message holding
            // "" into a builder holding "abc" leaves "abc" in place.
            if (!other.D().isEmpty()) {
               this.e = ListVoicesRequest.Fp(other);
               this.kp();
            }

            this.mergeUnknownFields(ListVoicesRequest.Hp(other));
            this.kp();
            return this;
         }
      }

      @Override
      public final boolean isInitialized() {
         return true;
      }

      /**
       * Parses a whole message, then merges it into this builder rather than replacing the
       * builder's contents.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         ListVoicesRequest parsedMessage = null;

         try {
            parsedMessage = (ListVoicesRequest)ListVoicesRequest.Ip().z(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            // On a parse error the partial message attached by the parsing constructor is
            // recovered, and the finally block merges it before the unwrapped exception
            // propagates.
            parsedMessage = (ListVoicesRequest)e.getUnfinishedMessage();
            throw e.unwrapIOException();
         } finally {
            if (parsedMessage != null) {
               this.mergeFrom(parsedMessage);
            }

         }

         return this;
      }

      /**
       * Same caching conversion as the message's D(), applied to the builder's own field.
       */
      @Override
      public String D() {
         Object ref = this.e;
         if (!(ref instanceof String)) {
            ByteString bs = (ByteString)ref;
            String s = bs.X();
            this.e = s;
            return s;
         } else {
            return (String)ref;
         }
      }

      @Override
      public ByteString y() {
         Object ref = this.e;
         if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            this.e = b;
            return b;
         } else {
            return (ByteString)ref;
         }
      }

      /**
       * Rejects null with a NullPointerException before storing the String as is.
       */
      public Builder Gp(String value) {
         Objects.requireNonNull(value);
         this.e = value;
         this.kp();
         return this;
      }

      /**
       * Resets the field to the default instance's value, which is "" because the no-argument
       * message constructor sets h to "".
       */
      public Builder vp() {
         this.e = ListVoicesRequest.getDefaultInstance().D();
         this.kp();
         return this;
      }

      /**
       * Checks for null and then for valid UTF-8 before storing the bytes, so an invalid
       * ByteString never reaches the field.
       */
      public Builder Hp(ByteString value) {
         Objects.requireNonNull(value);
         ListVoicesRequest.Jp(value);
         this.e = value;
         this.kp();
         return this;
      }

      @Override
      public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
         return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
         return super.mergeUnknownFields(unknownFields);
      }

      public Builder(GeneratedMessageV3.BuilderParent parent, ListVoicesRequest$a tag) {
         this(parent);
      }

      public Builder(ListVoicesRequest$a tag) {
         this();
      }
   }
}
