/*
 * Carries the HBase regions that one extractor task scans. It is serialized between planning and
 * execution as an int count followed by each region's table name, start key and end key.
 */
package org.apache.sqoop.job.etl.HBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.sqoop.job.etl.Partition;

/**
 * A partition holding a list of HBase regions.
 */
public class HBaseExportPartition extends Partition {
    /**
     * regionNum mirrors the list size: both constructors, addRegion and readFields set it, and
     * HBaseExportExtractor loops on it.
     */
    private List<HBaseExportRegionBean> regions ;
    private int regionNum = 0;

    public HBaseExportPartition() {
        regions = new ArrayList<>();
        regionNum = regions.size();
    }

    /**
     * Each HRegionInfo is copied into a bean holding its table name and keys, so the caller may
     * change or clear its list afterwards.
     */
    public HBaseExportPartition(List<HRegionInfo> regions) {
        this.regions = new ArrayList<>();

        for (HRegionInfo region : regions) {
            HBaseExportRegionBean hbRegion = new HBaseExportRegionBean(region.getTable().getNameAsString(),
                      region.getStartKey(), region.getEndKey());
            this.regions.add(hbRegion);
        }

        this.regionNum = this.regions.size();
    }

    public int getRegionNum() {
        return regionNum;
    }

    public void addRegion(HBaseExportRegionBean region) {
        if (region == null) {
            return;
        }
        regions.add(region);
        regionNum = regions.size();
    }

    public HBaseExportRegionBean getRegion(int index) {
        return regions.get(index);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Regions read here are appended to the existing list, so regionNum matches the list size
        // only when the partition starts out empty, as it does after the no-argument constructor.
        this.regionNum = in.readInt();

        for (int index = 0; index < regionNum; index++) {
            HBaseExportRegionBean region = new HBaseExportRegionBean();
            region.readFields(in);
            regions.add(region);
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(regions.size());

        for (HBaseExportRegionBean region : regions) {
            region.write(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder strB = new StringBuilder();
        strB.append("Regions: ").append(regions.size()).append(" ").append(regions);
        return strB.toString();
    }

}
