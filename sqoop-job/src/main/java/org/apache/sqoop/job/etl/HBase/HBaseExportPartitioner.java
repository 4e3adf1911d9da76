/*
 * Plans an HBase export by grouping the table's regions into partitions, one per extractor task.
 * getPartitions reads the table name from the transformation JSON and fetches each region together
 * with its hosting server. It then derives how many regions a partition holds from the extractor
 * limit. sortRegions groups the regions by server, and generatePartistions builds partitions first
 * from single servers and then packs the leftovers across servers.
 */
package org.apache.sqoop.job.etl.HBase;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.framework.configuration.ExportJobConfiguration;
import org.apache.sqoop.framework.configuration.InputForm;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.ExportConnectorError;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;
import org.apache.sqoop.job.mr.HBaseOperation;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseExportPartitioner extends Partitioner<ConnectionConfiguration, ExportJobConfiguration> {

    private static final Logger LOG = LoggerFactory.getLogger(HBaseExportPartitioner.class);

    @Override
    public List<Partition> getPartitions(PartitionerContext context,
                                         ConnectionConfiguration connectionConfiguration,
                                         ExportJobConfiguration jobConfiguration) {
        Preconditions.checkNotNull(context, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter context is null."});

        Preconditions.checkNotNull(connectionConfiguration, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter connectionConfiguration is null."});

        Preconditions.checkNotNull(jobConfiguration, ExportConnectorError.INPUT_PARAM_NUM.getMessage(),
                new Object[] { "the input parameter jobConfiguration is null."});

        InputForm inputForm = jobConfiguration.input;

        Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();

        // The job creator's user name is passed to HBaseOperation for the region lookup.
        String userName = conf.get("loader.job.creation.user");

        String json = context.getString("org.apache.sqoop.job.trans");

        // This engine is used only to read the table name parameter, so it gets no dirty-data path
        // and is destroyed right after the lookup.
        TransEngine transEngine = new TransEngine();
        transEngine.initialize(json, null, new Configuration());

        NavigableMap<HRegionInfo, ServerName> regionMap;
        try {
            regionMap = HBaseOperation.getRegions((String) transEngine.getParameter(TransParametersKey.HBASE_TABLE_NAMES),
                    conf, userName);
        } catch (IOException e) {
            LOG.error("Occurs an error", e);
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
        } finally {
            transEngine.destroy();
        }

        // A table with no regions yields an empty partition list rather than an error.
        if (regionMap.size() == 0) {
            LOG.warn("Get region num is 0.");
            return new ArrayList<>();
        }

        long maxPartitions = context.getExtractorType().getExtractorValue();
        // Regions per partition, rounded up. For example, 7 regions with a limit of 3 give
        // ceil(2.33) = 3 per partition, which packs into at most 3 partitions.
        int regionNum = (int) Math.ceil((double)regionMap.size() / maxPartitions);

        Map<ServerName, List<HRegionInfo>> serverMap = sortRegions(regionMap);

        return generatePartistions(serverMap, regionNum);
    }

    /**
     * Groups regions under the server hosting them. Within a server, regions keep the region map's
     * iteration order; the HashMap gives no fixed order among servers.
     */
    private Map<ServerName, List<HRegionInfo>> sortRegions(NavigableMap<HRegionInfo, ServerName> regionMap) {
        Map<ServerName, List<HRegionInfo>> serverMap = new HashMap<>();

        Set<Map.Entry<HRegionInfo, ServerName>> regionSet = regionMap.entrySet();
        for (Map.Entry<HRegionInfo, ServerName> entry : regionSet) {
            ServerName server = entry.getValue();

            if (!serverMap.containsKey(server)) {
                serverMap.put(server, new ArrayList<HRegionInfo>());
            }

            List<HRegionInfo> regionList = serverMap.get(server);
            regionList.add(entry.getKey());
        }

        return serverMap;
    }

    /**
     * Example with regionNum 3, server A holding 5 regions and B holding 2, with A iterated first.
     * The first pass makes [a1,a2,a3] and leaves A with 2, while B is too small to contribute. The
     * second pass packs a4, a5 and b1 into one partition and puts b2 in a last one, giving 3
     * partitions.
     */
    private List<Partition> generatePartistions(Map<ServerName, List<HRegionInfo>> serverMap, int regionNum) {
        List<Partition> partitions = new ArrayList<>();

        Set<Map.Entry<ServerName, List<HRegionInfo>>>  serverSet = serverMap.entrySet();

        for (Map.Entry<ServerName, List<HRegionInfo>> entry : serverSet) {
            List<HRegionInfo> regionList = entry.getValue();
            // Each server contributes at most one whole partition in this pass, keeping those
            // regions on one host; its remaining regions fall through to the mixing pass.
            if (regionList.size() >= regionNum) {
                List<HRegionInfo> subRegionList = regionList.subList(0, regionNum);
                Partition partition = new HBaseExportPartition(subRegionList);
                partitions.add(partition);
                // The new partition has already copied the sublist's regions into beans, so
                // removing them from the server's list does not change it.
                regionList.removeAll(subRegionList);
            }
        }

        List<HRegionInfo> subRegionList =  new ArrayList<>();

        for (Map.Entry<ServerName, List<HRegionInfo>> entry : serverSet) {
            List<HRegionInfo> regionList  = entry.getValue();
            for (HRegionInfo region : regionList) {
                subRegionList.add(region);
                // Leftovers from all servers are packed in server iteration order. Each full list
                // becomes a partition and is cleared for reuse, which is possible because the
                // partition keeps its own copies.
                if (subRegionList.size() >= regionNum) {
                    Partition partition = new HBaseExportPartition(subRegionList);
                    partitions.add(partition);
                    subRegionList.clear();
                }
            }
        }

        // Any leftover regions go into a final, possibly shorter partition, so no region is
        // dropped.
        if (subRegionList.size() != 0) {
            Partition partition = new HBaseExportPartition(subRegionList);
            partitions.add(partition);
            subRegionList.clear();
        }

        LOG.info("partitions : {} {}", partitions.size(), partitions);

        return partitions;
    }

}
