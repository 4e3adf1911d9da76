/*
 * Holds one Hive row in wire form, as a protocol buffer message with a single repeated bytes
 * field. A static block builds the file descriptor from the embedded descriptor data, and through
 * the assigner it sets the message descriptor and the field accessor table that reflection methods
 * use. HiveDataInfo is the immutable message: PARSER reads it from a CodedInputStream, and writeTo
 * writes it. Builder collects values in copy-on-write lists, and buildPartial hands its list to
 * the new message, so a later change to the builder first copies the list.
 */
package org.apache.sqoop.etl.io;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protocol buffer (2.5) classes of message org.apache.sqoop.etl.io.HiveDataInfo
 * { repeated bytes columnValue = 1; }: the values of one Hive row, kept in the style of
 * protoc-generated code like job/mr/ColumnValues.
 */
public final class HiveDataBuf {
  /**
   * Set once by the assigner in the static block; the message and Builder both read them for
   * descriptor and reflection access.
   */
  private static Descriptors.Descriptor internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor;
  private static GeneratedMessage.FieldAccessorTable internal_static_org_apache_sqoop_etl_io_HiveDataInfo_fieldAccessorTable;

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor descriptor;
  static {
    // The serialized file descriptor, passed as it stands to internalBuildGeneratedFileFrom; it
    // declares no dependencies, hence the empty descriptor array below.
    String[] descriptorData = {
      "\n\021HiveDataBuf.proto\022\027org.apache.sqoop.etl.io\"#\n\014HiveDataInfo" +
      "\022\023\n\013columnValue\030\001 \003(\014"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        // Called back while the file descriptor is built. It stores the root, takes its first and
        // only message type, and names the field ColumnValue, so the accessor table finds
        // getColumnValueList and the builder methods by that name. Returning null means no
        // extension registry is needed.
        public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
          descriptor = root;
          internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor = getDescriptor().getMessageTypes().get(0);
          internal_static_org_apache_sqoop_etl_io_HiveDataInfo_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor,
              new String[] { "ColumnValue", });
          return null;
        }
      };
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
      }, assigner);
  }

  private HiveDataBuf() {}

  /**
   * Read access shared by the message and its builder, so code can read values from either one.
   */
  public interface HiveDataInfoOrBuilder extends MessageOrBuilder {
    List<ByteString> getColumnValueList();
    int getColumnValueCount();
    ByteString getColumnValue(int index);
  }

  public static final class HiveDataInfo extends GeneratedMessage implements HiveDataInfoOrBuilder {
    /**
     * Used by buildPartial; the builder's unknown fields are kept, and the builder sets
     * columnValue_ right afterwards.
     */
    private HiveDataInfo(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the default instance; columnValue_ stays null until initFields runs in the
     * static block at the end.
     */
    private HiveDataInfo(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private static final HiveDataInfo defaultInstance;
    public static HiveDataInfo getDefaultInstance() {
      return defaultInstance;
    }

    public HiveDataInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    private HiveDataInfo(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from an empty list, so a message with no field 1 entries returns an empty list
      // rather than null.
      initFields();
      // Bit 0x1 records that this parse has replaced columnValue_ with a fresh mutable list.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the end of the input.
            case 0:
              done = true;
              break;
            default: {
              // Any other field is kept in the unknown field set so it is written back out;
              // parseUnknownField returns false on an end-group tag, which also ends the message.
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field number 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10.
            // Each occurrence appends one value, so values keep their order on the wire.
            case 10: {
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                columnValue_ = new ArrayList<ByteString>();
                mutable_bitField0_ |= 0x00000001;
              }
              columnValue_.add(input.readBytes());
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly read message so that Builder.mergeFrom can still merge what was read
        // before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other read errors become an InvalidProtocolBufferException with the same message and the
        // partial message attached.
        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike: the list is frozen, so the finished message cannot be
        // changed through getColumnValueList.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = Collections.unmodifiableList(columnValue_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor getDescriptor() {
      return internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor;
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return internal_static_org_apache_sqoop_etl_io_HiveDataInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(HiveDataInfo.class, Builder.class);
    }

    /**
     * Each parse builds a new HiveDataInfo through the stream constructor; on an error the partial
     * message travels in the exception.
     */
    public static Parser<HiveDataInfo> PARSER = new AbstractParser<HiveDataInfo>() {
      @Override
      public HiveDataInfo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new HiveDataInfo(input, extensionRegistry);
      }
    };

    @Override
    public Parser<HiveDataInfo> getParserForType() {
      return PARSER;
    }

    private List<ByteString> columnValue_;
    public List<ByteString> getColumnValueList() {
      // Returns the message's own list, which is unmodifiable once parsing or building has
      // finished.
      return columnValue_;
    }
    public int getColumnValueCount() {
      return columnValue_.size();
    }
    public ByteString getColumnValue(int index) {
      return columnValue_.get(index);
    }

    private void initFields() {
      columnValue_ = Collections.emptyList();
    }
    @Override
    public final boolean isInitialized() {
      // The message has no required fields, so every message counts as complete and build never
      // throws for that reason.
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      // Computes and caches the size before writing, as the protocol buffer write path expects.
      getSerializedSize();
      for (int i = 0; i < columnValue_.size(); i++) {
        // Each value is written as its own tagged field 1 entry, in list order.
        output.writeBytes(1, columnValue_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed; the message does not change after it is built, so the first
     * computed size is reused.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      {
        int dataSize = 0;
        for (int i = 0; i < columnValue_.size(); i++) {
          // computeBytesSizeNoTag counts the length prefix plus the bytes; for example, values of
          // 3 and 5 bytes give (1+3)+(1+5) = 10.
          dataSize += CodedOutputStream.computeBytesSizeNoTag(columnValue_.get(i));
        }
        size += dataSize;
        // Adds one tag byte per value, since tag 10 fits in one byte; the example above comes to
        // 10 + 2 = 12 bytes.
        size += 1 * getColumnValueList().size();
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;

    public static Builder newBuilder() { return Builder.create(); }
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts a builder holding the prototype's values; later additions go after them.
     */
    public static Builder newBuilder(HiveDataInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(BuilderParent parent) {
      return new Builder(parent);
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder> implements HiveDataInfoOrBuilder {
      public static final Descriptors.Descriptor getDescriptor() {
        return internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return internal_static_org_apache_sqoop_etl_io_HiveDataInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(HiveDataInfo.class, Builder.class);
      }

      private Builder() {
      }

      private Builder(BuilderParent parent) {
        super(parent);
      }
      private static Builder create() {
        return new Builder();
      }

      @Override
      public Builder clear() {
        // Resets to the shared empty list and clears the owned bit, so the next add makes a new
        // list.
        super.clear();
        columnValue_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Builder clone() {
        // buildPartial freezes and shares the list, so after a clone both builders copy it before
        // their next change.
        return create().mergeFrom(buildPartial());
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return internal_static_org_apache_sqoop_etl_io_HiveDataInfo_descriptor;
      }

      @Override
      public HiveDataInfo getDefaultInstanceForType() {
        return HiveDataInfo.getDefaultInstance();
      }

      @Override
      public HiveDataInfo build() {
        HiveDataInfo result = buildPartial();
        // isInitialized returns true for this message, so this branch does not throw here.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public HiveDataInfo buildPartial() {
        HiveDataInfo result = new HiveDataInfo(this);
        // If the builder owns a mutable list, the list is wrapped as unmodifiable and the bit
        // cleared. The message and builder then share it, and the builder copies it before any
        // later change.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = Collections.unmodifiableList(columnValue_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.columnValue_ = columnValue_;
        onBuilt();
        return result;
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof HiveDataInfo) {
          return mergeFrom((HiveDataInfo) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(HiveDataInfo other) {
        // Merging the default instance changes nothing; the check is by identity.
        if (other == HiveDataInfo.getDefaultInstance()) return this;
        if (!other.columnValue_.isEmpty()) {
          // A builder with no values takes the other message's list as is, without owning it, and
          // ensureColumnValueIsMutable copies that list before any change. Otherwise the other
          // message's values are appended after the builder's own.
          if (columnValue_.isEmpty()) {
            columnValue_ = other.columnValue_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureColumnValueIsMutable();
            columnValue_.addAll(other.columnValue_);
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
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        HiveDataInfo parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Keeps what was read before the error so the finally block merges it; the exception is
          // still thrown.
          parsedMessage = (HiveDataInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 set means columnValue_ is a list this builder owns and may change in place.
       */
      private int bitField0_;

      private List<ByteString> columnValue_ = Collections.emptyList();
      /**
       * Copy-on-write: the first change after construction, clear, buildPartial or a shared merge
       * copies the list into a new ArrayList and sets the owned bit.
       */
      private void ensureColumnValueIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          columnValue_ = new ArrayList<ByteString>(columnValue_);
          bitField0_ |= 0x00000001;
        }
      }
      public List<ByteString> getColumnValueList() {
        // An unmodifiable view, so callers can change the builder's values only through its
        // setters.
        return Collections.unmodifiableList(columnValue_);
      }
      public int getColumnValueCount() {
        return columnValue_.size();
      }
      public ByteString getColumnValue(int index) {
        return columnValue_.get(index);
      }
      public Builder setColumnValue(int index, ByteString value) {
        // Null values are refused; an index outside 0 to count-1 fails in List.set.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureColumnValueIsMutable();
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
      public Builder clearColumnValue() {
        // Drops the values by pointing at the shared empty list; onChanged notifies a parent
        // builder, if there is one.
        columnValue_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
      }
    }
    static {
      // Built with the no-init constructor, after which initFields gives it an empty list;
      // getDefaultInstance and the identity check in mergeFrom rely on this single object.
      defaultInstance = new HiveDataInfo(true);
      defaultInstance.initFields();
    }
  }
}
