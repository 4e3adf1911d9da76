/*
 * Defines a protocol buffer message type that carries one optional string, the partition fields,
 * along with its descriptor, parser and builder. A static block builds the file descriptor from
 * serialized descriptor data. Its assigner callback then fills in the message descriptor and field
 * accessor table that the reflective methods look up. A message comes either from PARSER, which
 * reads tags from a CodedInputStream, or from a Builder, whose buildPartial copies the value and
 * its presence bit. writeTo and getSerializedSize emit field 1 only when that presence bit is set.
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

/**
 * Protocol buffer (2.5) classes of message org.apache.sqoop.etl.io.PDataInfo
 * { optional string partitionFields = 1; }: the partition path of one Hive row, kept in the style of
 * protoc-generated code like job/mr/ColumnValues.
 */
public final class PDataBuf {
  /**
   * Set by the assigner inside the static block, and read by every getDescriptor and
   * getDescriptorForType of the message and its builder.
   */
  private static Descriptors.Descriptor internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor;
  /**
   * Maps the field name "PartitionFields" to the has/get/set accessors of PDataInfo and Builder,
   * for reflective access through the GeneratedMessage base class.
   */
  private static GeneratedMessage.FieldAccessorTable internal_static_org_apache_sqoop_etl_io_PDataInfo_fieldAccessorTable;

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor descriptor;
  static {
    // Serialized file descriptor, passed unchanged to internalBuildGeneratedFileFrom; the assigner
    // reads the message type it declares at index 0.
    String[] descriptorData = {
      "\n\016PDataBuf.proto\022\027org.apache.sqoop.etl.io\"$\n\tPDataInfo" +
      "\022\027\n\017partitionFields\030\001 \001(\t"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
          // Must be assigned first, because the next line reaches the message types through
          // getDescriptor().
          descriptor = root;
          internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor = getDescriptor().getMessageTypes().get(0);
          internal_static_org_apache_sqoop_etl_io_PDataInfo_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor,
              new String[] { "PartitionFields", });
          // Returning null means no extension registry is needed for this descriptor.
          return null;
        }
      };
    // The empty array means the descriptor depends on no other descriptor files.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
      }, assigner);
  }

  /**
   * Only a holder of nested types and static descriptor state, so it is never instantiated.
   */
  private PDataBuf() {}

  public interface PDataInfoOrBuilder extends MessageOrBuilder {
    boolean hasPartitionFields();
    String getPartitionFields();
  }

  public static final class PDataInfo extends GeneratedMessage implements PDataInfoOrBuilder {
    private PDataInfo(GeneratedMessage.Builder<?> builder) {
      super(builder);
      // Carries over unknown fields gathered by the builder, so they are written back when the
      // message is serialized.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the default instance; it takes no builder state, and its fields are set later
     * by initFields.
     */
    private PDataInfo(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private static final PDataInfo defaultInstance;
    public static PDataInfo getDefaultInstance() {
      return defaultInstance;
    }

    public PDataInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    /**
     * Parsing constructor: it reads tags until tag 0 (end of input) or until parseUnknownField
     * returns false (an end-group tag).
     */
    private PDataInfo(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag is field number << 3 | wire type, so 10 is field 1 with wire type 2
          // (length-delimited): 1 << 3 | 2 = 10.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Fields other than 1 are kept in unknownFields, so they survive a later writeTo.
              if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              // The presence bit is set even for an empty string, so hasPartitionFields tells an
              // explicit "" apart from an absent field.
              bitField0_ |= 0x00000001;
              partitionFields_ = input.readBytes().toStringUtf8();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly read message so that Builder.mergeFrom can still merge what was read
        // before rethrowing.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so an unfinished message attached to an exception still has its
        // unknown fields.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor getDescriptor() {
      return internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor;
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return internal_static_org_apache_sqoop_etl_io_PDataInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(PDataInfo.class, Builder.class);
    }

    /**
     * Each parsePartialFrom call goes through the parsing constructor and skips any isInitialized
     * check.
     */
    public static Parser<PDataInfo> PARSER = new AbstractParser<PDataInfo>() {
      @Override
      public PDataInfo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PDataInfo(input, extensionRegistry);
      }
    };

    @Override
    public Parser<PDataInfo> getParserForType() {
      return PARSER;
    }

    private int bitField0_;
    private String partitionFields_;
    public boolean hasPartitionFields() {
      // Bit 0 of bitField0_ records whether partitionFields was set or parsed.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getPartitionFields() {
      return partitionFields_;
    }

    private void initFields() {
      // An absent field reads as "", never null.
      partitionFields_ = "";
    }
    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
      // The result is discarded; the call only memoizes the size before output starts.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Written as a length-delimited UTF-8 field 1, and only when the presence bit is set,
        // whatever the value.
        output.writeBytes(1, ByteString.copyFromUtf8(partitionFields_));
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed. A built message does not change, so the first computed size stays
     * valid.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // For "p=a/" (4 bytes) this adds 6: one tag byte, one length byte and 4 data bytes.
        size += CodedOutputStream.computeBytesSize(1, ByteString.copyFromUtf8(partitionFields_));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;

    public static Builder newBuilder() { return Builder.create(); }
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(PDataInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(BuilderParent parent) {
      return new Builder(parent);
    }

    public static final class Builder extends GeneratedMessage.Builder<Builder> implements PDataInfoOrBuilder {
      public static final Descriptors.Descriptor getDescriptor() {
        return internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor;
      }

      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return internal_static_org_apache_sqoop_etl_io_PDataInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(PDataInfo.class, Builder.class);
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
        super.clear();
        partitionFields_ = "";
        // Clearing the bit makes a message built afterwards omit field 1.
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @Override
      public Builder clone() {
        // Copies the builder's state through a built message, so the clone and the original change
        // independently.
        return create().mergeFrom(buildPartial());
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return internal_static_org_apache_sqoop_etl_io_PDataInfo_descriptor;
      }

      @Override
      public PDataInfo getDefaultInstanceForType() {
        return PDataInfo.getDefaultInstance();
      }

      @Override
      public PDataInfo build() {
        PDataInfo result = buildPartial();
        // isInitialized always returns true for this type, so this check never throws here.
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PDataInfo buildPartial() {
        PDataInfo result = new PDataInfo(this);
        // Only the presence bit is translated; the value itself is copied on the next line whether
        // or not the bit is set.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.partitionFields_ = partitionFields_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder mergeFrom(Message other) {
        if (other instanceof PDataInfo) {
          return mergeFrom((PDataInfo) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PDataInfo other) {
        // Merging the shared default instance changes nothing, so it returns at once.
        if (other == PDataInfo.getDefaultInstance()) return this;
        // Only a present field overwrites the builder's value; an absent one leaves it as it is.
        if (other.hasPartitionFields()) {
          bitField0_ |= 0x00000001;
          partitionFields_ = other.partitionFields_;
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
        PDataInfo parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Keeps the partly parsed message so the finally block merges it before the exception
          // propagates.
          parsedMessage = (PDataInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      private int bitField0_;

      private String partitionFields_ = "";
      public boolean hasPartitionFields() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getPartitionFields() {
        return partitionFields_;
      }
      public Builder setPartitionFields(String value) {
        // Null is rejected; clearPartitionFields is the way to unset the field.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        partitionFields_ = value;
        onChanged();
        return this;
      }
      public Builder clearPartitionFields() {
        bitField0_ = (bitField0_ & ~0x00000001);
        partitionFields_ = "";
        onChanged();
        return this;
      }
    }
    static {
      // Built with noInit, then initFields sets "", so the default instance returns "" from
      // getPartitionFields and reports no presence.
      defaultInstance = new PDataInfo(true);
      defaultInstance.initFields();
    }
  }
}
