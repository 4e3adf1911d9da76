/*
 * Defines an immutable protocol buffer message holding two repeated fields: field 1 is a list of
 * byte strings and field 2 a list of booleans. The code keeps the two lists independent and never
 * checks that their lengths match. The static block builds the file descriptor from its serialized
 * form, and the assigner callback stores the message descriptor and reflection table that both
 * MRInfoBean and its Builder use. A message comes either from the Builder's buildPartial or from
 * the parsing constructor behind PARSER, and both paths leave the lists unmodifiable. writeTo and
 * getSerializedSize emit every field-1 entry, then every field-2 entry, then any unknown fields
 * kept from parsing.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ColumnValues {
  /**
   * Descriptor of the only message type in the file, set once by the assigner during class
   * initialization.
   */
  private static Descriptors.Descriptor 
    internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor;
  /**
   * Reflection table that maps the names "ColumnValue" and "ColumnNullMark" to accessors;
   * ensureFieldAccessorsInitialized binds it to the message and Builder classes on first use.
   */
  private static 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_apache_sqoop_job_mr_MRInfoBean_fieldAccessorTable;

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned only inside assignDescriptors, which runs during this class's static initialization.
   */
  private static Descriptors.FileDescriptor descriptor;
  static {
    // Serialized file descriptor split into string literals; it is passed through as opaque data.
    String[] descriptorData = {
      "\n\022ColumnValues.proto\022\027org.apache.sqoop." +
      "job.mr\";\n\nMRInfoBean\022\024\n\014columnValue_\030\001 \003" +
      "(\014\022\027\n\017columnNullMark_\030\002 \003(\010"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        // Called back by internalBuildGeneratedFileFrom once the descriptor is built; descriptor
        // must be assigned first because the next statement reads it through getDescriptor.
        public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
          descriptor = root;
          // Index 0 is valid because the file declares a single message type.
          internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor = 
            getDescriptor().getMessageTypes().get(0);
          internal_static_org_apache_sqoop_job_mr_MRInfoBean_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor,
              new String[] { "ColumnValue", "ColumnNullMark", });
          // Returning null means no extensions need to be registered for this file.
          return null;
        }
      };
    // The empty array means the file depends on no other descriptors.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
      }, assigner);
  }

  /**
   * Private so the holder class cannot be instantiated.
   */
  private ColumnValues() {}
  
  // @@protoc_insertion_point(outer_class_scope)
  
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  public static final class MRInfoBean extends
      GeneratedMessage implements MRInfoBeanOrBuilder {
    // Use MRInfoBean.newBuilder() to construct.
    private MRInfoBean(GeneratedMessage.Builder<?> builder) {
      super(builder);
      // The unknown fields collected by the builder are carried into the message so they are
      // written back out by writeTo.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only to create the default instance; its lists stay null until initFields runs in the
     * static block below.
     */
    private MRInfoBean(boolean noInit) { 
      this.unknownFields = UnknownFieldSet.getDefaultInstance(); 
    }
    
    private static final MRInfoBean defaultInstance;
    public static MRInfoBean getDefaultInstance() {
      return defaultInstance;
    }
    
    public MRInfoBean getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor that reads tags until readTag returns 0 at end of input or
     * parseUnknownField reports an end-group tag.
     */
    private MRInfoBean(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      // Bit 1 marks that columnValue_ has been replaced by a fresh ArrayList and bit 2 does the
      // same for columnNullMark_; initFields leaves shared empty lists that cannot be appended to.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number shifted left by three, ORed with the wire type.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Unrecognized tags are kept in unknownFields so they survive a later writeTo.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // 10 is field 1 (1 << 3 = 8) with wire type 2, a length-delimited byte string.
            case 10: {
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                columnValue_ = new ArrayList<ByteString>();
                mutable_bitField0_ |= 0x00000001;
              }
              columnValue_.add(input.readBytes());
              break;
            }
            // 16 is field 2 (2 << 3) with wire type 0, a single varint boolean in unpacked form.
            case 16: {
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                columnNullMark_ = new ArrayList<Boolean>();
                mutable_bitField0_ |= 0x00000002;
              }
              columnNullMark_.add(input.readBool());
              break;
            }
            // 18 is field 2 with wire type 2, the packed form; for example the bytes 0x12 0x03
            // 0x01 0x00 0x01 push a limit of 3 and yield true, false, true.
            case 18: {
              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);
              // A packed run of length 0 creates no list and adds nothing.
              if (!((mutable_bitField0_ & 0x00000002) == 0x00000002) &&
                  input.getBytesUntilLimit() > 0) {
                columnNullMark_ = new ArrayList<Boolean>();
                mutable_bitField0_ |= 0x00000002;
              }
              while (input.getBytesUntilLimit() > 0) {
                columnNullMark_.add(input.readBool());
              }
              // Restores the enclosing limit so tags after the packed run are read.
              input.popLimit(limit);
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly parsed message so callers such as Builder.mergeFrom can still merge
        // what was read.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so a partial message also ends up with frozen lists and built
        // unknown fields.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = Collections.unmodifiableList(columnValue_);
        }
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          columnNullMark_ = Collections.unmodifiableList(columnNullMark_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return internal_static_org_apache_sqoop_job_mr_MRInfoBean_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MRInfoBean.class,
              Builder.class);
    }
    
    /**
     * Every parseFrom and parseDelimitedFrom helper below goes through this parser and therefore
     * through the parsing constructor.
     */
    public static Parser<MRInfoBean> PARSER = new AbstractParser<MRInfoBean>() {
      @Override
      public MRInfoBean parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new MRInfoBean(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<MRInfoBean> getParserForType() {
      return PARSER;
    }
    
    /**
     * Wire field number for the byte-string list.
     */
    public static final int COLUMNVALUE__FIELD_NUMBER = 1;
    private List<ByteString> columnValue_;
    public List<ByteString>
        getColumnValueList() {
      // Returns the unmodifiable list set by parsing or buildPartial, or the empty list from
      // initFields.
      return columnValue_;
    }
    public int getColumnValueCount() {
      return columnValue_.size();
    }
    public ByteString getColumnValue(int index) {
      // Throws IndexOutOfBoundsException when index is outside 0 to count minus 1.
      return columnValue_.get(index);
    }
    
    /**
     * Wire field number for the boolean list.
     */
    public static final int COLUMNNULLMARK__FIELD_NUMBER = 2;
    private List<Boolean> columnNullMark_;
    public List<Boolean>
        getColumnNullMarkList() {
      return columnNullMark_;
    }
    public int getColumnNullMarkCount() {
      return columnNullMark_.size();
    }
    public boolean getColumnNullMark(int index) {
      // Unboxes the stored Boolean.
      return columnNullMark_.get(index);
    }
    
    /**
     * Gives both lists a non-null empty value before parsing or for the default instance.
     */
    private void initFields() {
      columnValue_ = Collections.emptyList();
      columnNullMark_ = Collections.emptyList();
    }
    /**
     * -1 means not yet computed, 1 means initialized and 0 means not.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      // The message has no required fields, so the first call stores 1 and every call returns
      // true.
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called for its effect of filling memoizedSerializedSize before the bytes are written.
      getSerializedSize();
      for (int i = 0; i < columnValue_.size(); i++) {
        // Each entry is written as its own field-1 record, keeping list order.
        output.writeBytes(1, columnValue_.get(i));
      }
      for (int i = 0; i < columnNullMark_.size(); i++) {
        // Booleans are written unpacked, one tag per value, though the parser also accepts the
        // packed form.
        output.writeBool(2, columnNullMark_.get(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      // The cached size stays valid because a built message's lists are unmodifiable.
      int size = memoizedSerializedSize;
      if (size != -1) return size;
  
      size = 0;
      {
        int dataSize = 0;
        for (int i = 0; i < columnValue_.size(); i++) {
          // Counts the varint length prefix plus the bytes of each entry, without the tag.
          dataSize += CodedOutputStream
            .computeBytesSizeNoTag(columnValue_.get(i));
        }
        size += dataSize;
        // Tag 10 is below 128, so each entry's tag takes one byte.
        size += 1 * getColumnValueList().size();
      }
      {
        int dataSize = 0;
        // Each boolean encodes as a one-byte varint.
        dataSize = 1 * getColumnNullMarkList().size();
        size += dataSize;
        // Adds a one-byte tag per boolean, so three marks cost six bytes in total.
        size += 1 * getColumnNullMarkList().size();
      }
      // Unknown fields from parsing are counted because writeTo emits them too.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      // Java serialization goes through the replacement object produced by the superclass.
      return super.writeReplace();
    }
    
    public static MRInfoBean parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static MRInfoBean parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MRInfoBean parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static MRInfoBean parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static MRInfoBean parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static MRInfoBean parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first, so several messages can share one stream.
     */
    public static MRInfoBean parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static MRInfoBean parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static MRInfoBean parseFrom(CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static MRInfoBean parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
  
    public static Builder newBuilder() { return Builder.create(); }
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(MRInfoBean prototype) {
      // Starts from the prototype's lists by sharing them, with a copy made only when the builder
      // is first modified.
      return newBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    /**
     * Mutable builder whose bitField0_ bits record whether it owns a private ArrayList for each
     * field (bit 1 for values, bit 2 for marks).
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements MRInfoBeanOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor;
      }
  
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return internal_static_org_apache_sqoop_job_mr_MRInfoBean_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                MRInfoBean.class,
                Builder.class);
      }
      
      // Construct using org.apache.sqoop.job.mr.ColumnValues.MRInfoBean.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      @Override
      public Builder clear() {
        super.clear();
        // Resets to the shared empty list and clears the ownership bit so the next edit makes a
        // fresh copy.
        columnValue_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        columnNullMark_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      @Override
      public Builder clone() {
        // buildPartial freezes this builder's lists and drops ownership, so the original and the
        // clone each copy before their next edit.
        return create().mergeFrom(buildPartial());
      }
      
      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return internal_static_org_apache_sqoop_job_mr_MRInfoBean_descriptor;
      }
      
      @Override
      public MRInfoBean getDefaultInstanceForType() {
        return MRInfoBean.getDefaultInstance();
      }
      
      @Override
      public MRInfoBean build() {
        MRInfoBean result = buildPartial();
        // isInitialized always returns true here, so this branch is not taken.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      @Override
      public MRInfoBean buildPartial() {
        MRInfoBean result = new MRInfoBean(this);
        // Wraps the owned list and clears the bit so later edits on this builder copy instead of
        // changing the list now held by result.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = Collections.unmodifiableList(columnValue_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.columnValue_ = columnValue_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          columnNullMark_ = Collections.unmodifiableList(columnNullMark_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.columnNullMark_ = columnNullMark_;
        onBuilt();
        return result;
      }
      
      @Override
      public Builder mergeFrom(Message other) {
        // Other Message types are merged field by field through reflection in the superclass.
        if (other instanceof MRInfoBean) {
          return mergeFrom((MRInfoBean)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      public Builder mergeFrom(MRInfoBean other) {
        // Merging the default instance adds nothing, so it returns at once.
        if (other == MRInfoBean.getDefaultInstance()) return this;
        if (!other.columnValue_.isEmpty()) {
          if (columnValue_.isEmpty()) {
            // An empty builder adopts the other message's unmodifiable list without copying;
            // clearing the bit forces a copy before any edit.
            columnValue_ = other.columnValue_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureColumnValueIsMutable();
            // Repeated fields merge by concatenation, so the other message's entries follow this
            // builder's.
            columnValue_.addAll(other.columnValue_);
          }
          onChanged();
        }
        if (!other.columnNullMark_.isEmpty()) {
          if (columnNullMark_.isEmpty()) {
            columnNullMark_ = other.columnNullMark_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureColumnNullMarkIsMutable();
            columnNullMark_.addAll(other.columnNullMark_);
          }
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      @Override
      public final boolean isInitialized() {
        return true;
      }
      
      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // If parsing fails, the finally block still merges the partial message before the
        // exception is rethrown.
        MRInfoBean parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (MRInfoBean) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Ownership bits for the two lists; a set bit means the list is a private ArrayList that is
       * safe to mutate in place.
       */
      private int bitField0_;
      
      private List<ByteString> columnValue_ = Collections.emptyList();
      /**
       * Copy-on-write: copies the current list into an ArrayList only once per period of
       * ownership.
       */
      private void ensureColumnValueIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = new ArrayList<ByteString>(columnValue_);
          bitField0_ |= 0x00000001;
         }
      }
      public List<ByteString>
          getColumnValueList() {
        // Read-only view, so callers cannot change the builder's list directly.
        return Collections.unmodifiableList(columnValue_);
      }
      public int getColumnValueCount() {
        return columnValue_.size();
      }
      public ByteString getColumnValue(int index) {
        return columnValue_.get(index);
      }
      public Builder setColumnValue(
          int index, ByteString value) {
        // Null entries are rejected before the list is touched.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureColumnValueIsMutable();
        // Index must already exist in the list, or List.set throws.
        columnValue_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addColumnValue(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureColumnValueIsMutable();
        columnValue_.add(value);
        onChanged();
        return this;
      }
      public Builder addAllColumnValue(
          Iterable<? extends ByteString> values) {
        ensureColumnValueIsMutable();
        GeneratedMessage.Builder.addAll(values, columnValue_);
        onChanged();
        return this;
      }
      public Builder clearColumnValue() {
        // Drops the list rather than emptying it, since it may be shared with a built message.
        columnValue_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
      
      private List<Boolean> columnNullMark_ = Collections.emptyList();
      private void ensureColumnNullMarkIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          columnNullMark_ = new ArrayList<Boolean>(columnNullMark_);
         bitField0_ |= 0x00000002;
          }
      }
      public List<Boolean>
          getColumnNullMarkList() {
        return Collections.unmodifiableList(columnNullMark_);
      }
      public int getColumnNullMarkCount() {
        return columnNullMark_.size();
      }
      public boolean getColumnNullMark(int index) {
        return columnNullMark_.get(index);
      }
      public Builder setColumnNullMark(
          int index, boolean value) {
        ensureColumnNullMarkIsMutable();
        // Index must already exist in the list, or List.set throws.
        columnNullMark_.set(index, value);
        onChanged();
        return this;
      }
      public Builder addColumnNullMark(boolean value) {
        ensureColumnNullMarkIsMutable();
        columnNullMark_.add(value);
        onChanged();
        return this;
      }
      public Builder addAllColumnNullMark(
          Iterable<? extends Boolean> values) {
        ensureColumnNullMarkIsMutable();
        GeneratedMessage.Builder.addAll(values, columnNullMark_);
        onChanged();
        return this;
      }
      public Builder clearColumnNullMark() {
        // Drops the list rather than emptying it, since it may be shared with a built message.
        columnNullMark_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
    }
    static {
      // Builds the default instance with the noInit constructor, then gives it empty lists.
      defaultInstance = new MRInfoBean(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:org.apache.sqoop.job.mr.MRInfoBean)
  }
  
  /**
   * Read-only accessors shared by the message and its Builder, so reading code works with either.
   */
  public interface MRInfoBeanOrBuilder extends
      MessageOrBuilder {
    
    // @@protoc_insertion_point(interface_scope:org.apache.sqoop.job.mr.MRInfoBean)
    List<ByteString> getColumnValueList();
    int getColumnValueCount();
    ByteString getColumnValue(int index);
    
    List<Boolean> getColumnNullMarkList();
    int getColumnNullMarkCount();
    boolean getColumnNullMark(int index);
  }
}
