/*
 * Builds the map partitions for a job that exports files from a Hadoop file system. getPartitions
 * first checks the target connector: for SFTP or FTP with the IGNORE file operation, it lists the
 * files already under each remote output path into targetFileSubPaths. It then walks the input
 * path and sorts the matching entries into non-empty files, empty files and empty directories.
 * These lists are written back into the job configuration, and the non-empty files are handed to
 * FileSplitContext to be grouped. Each group becomes an HdfsExportPartition, and entries whose
 * path below the input path equals a remote sub path are flagged as skipped. The fields inputpath
 * and targetFileSubPaths are filled inside getPartitions and read by the helpers, so the helpers
 * only work after getPartitions has set them.
 */
package org.apache.sqoop.job.etl.Hdfs;

import com.huawei.sqoop.wcc.EncryptDecryptUtil;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.sqoop.common.FilterType;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.connector.ftp.FtpConnectorError;
import org.apache.sqoop.core.connector.ftp.model.FtpFileBeanConn;
import org.apache.sqoop.core.connector.ftp.util.FtpUtil;
import org.apache.sqoop.core.connector.hdfs.model.HdfsFileSplitInfo;
import org.apache.sqoop.core.connector.sftp.SftpConnectorError;
import org.apache.sqoop.core.connector.sftp.configuration.ConnectionConfiguration;
import org.apache.sqoop.core.connector.sftp.configuration.ConnectionForm;
import org.apache.sqoop.core.connector.sftp.configuration.ExportFileForm;
import org.apache.sqoop.core.connector.sftp.configuration.ExportJobConfiguration;
import org.apache.sqoop.core.connector.sftp.model.SftpFileBeanConn;
import org.apache.sqoop.core.connector.sftp.util.SftpUtil;
import org.apache.sqoop.etl.io.FileBean;
import org.apache.sqoop.etl.io.FileSplitInfo;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.ExtractorType;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.language.LanguageError;
import org.apache.sqoop.utils.CommonTools;
import org.apache.sqoop.utils.ObsUtils;
import org.apache.sqoop.utils.Preconditions;
import org.apache.sqoop.utils.UrlSafeUtils;
import org.apache.sqoop.utils.file.split.FileSplitContext;
import org.apache.sqoop.utils.file.split.SplitType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partitioner for the export direction whose partitions carry per-file split entries rooted at the
 * input path; instances keep state across the helper calls made from getPartitions.
 */
public class HdfsExportPartitioner extends Partitioner {
    private static final Logger LOG = LoggerFactory
            .getLogger(HdfsExportPartitioner.class);

    public static final String SPLIT_MINSIZE_PERNODE = "mapreduce.input.fileinputformat.split.minsize.per.node";
    public static final String SPLIT_MINSIZE_PERRACK = "mapreduce.input.fileinputformat.split.minsize.per.rack";

    /**
     * Trimmed value of mapred.input.dir; used as the root of every partition and as the prefix
     * removed from file names to get the relative sub paths compared against remote files.
     */
    private Path inputpath;

    /**
     * Read from loader.job.encrypt.token at the start of getPartitions; only the SFTP password
     * decryption passes it along.
     */
    private String encryptToken = null;
    /**
     * Remote file names with their remote output path prefix removed, e.g. "/out/a/b.csv" under
     * output path "/out" gives "/a/b.csv"; filled only for SFTP or FTP targets whose file
     * operation is IGNORE, otherwise empty so nothing is flagged skipped.
     */
    private Set<String> targetFileSubPaths = new HashSet<String>();

    /**
     * Resolves remote files to skip, collects and filters the input files, records the lists in
     * conf, then splits the non-empty files by the extractor type (map count or size) and split
     * type; blank input dir or an IOException becomes SqoopException MAPRED_EXEC_0021.
     */
    @Override
    public List<Partition> getPartitions(PartitionerContext context, Object connectionConfiguration,
            Object jobConfiguration) {
        Configuration conf = ((PrefixContext) context.getContext())
                .getConfiguration();
        // Must be read before the connector branch below, because setTargetFilesForSFTP passes it
        // to the password decryption.
        encryptToken = conf.get("loader.job.encrypt.token");

        // The default "" matches neither branch, so a job without TARGET_CONNECTOR never marks any
        // split as skipped.
        String targetConnector = context.getContext().getString("TARGET_CONNECTOR", "");
        if (StringUtils.equals(targetConnector, "SFTP")) {
            ConnectionConfiguration connConf = (ConnectionConfiguration) ConfigurationUtils.getConfigConnectorConnection(conf);
            ExportJobConfiguration jobConf = (ExportJobConfiguration) ConfigurationUtils.getConfigConnectorJob(conf);
            // Remote listing is done only when existing target files are to be ignored; with any
            // other operation type the remote servers are not contacted here.
            if (FileOprType.IGNORE.equals(jobConf.file.fileOprType)) {
                setTargetFilesForSFTP(connConf, jobConf);
            }
        } else if(StringUtils.equals(targetConnector, "FTP")) {
            org.apache.sqoop.core.connector.ftp.configuration.ConnectionConfiguration connConf = (org.apache.sqoop.core.connector.ftp.configuration.ConnectionConfiguration) ConfigurationUtils.getConfigConnectorConnection(conf);
            org.apache.sqoop.core.connector.ftp.configuration.ExportJobConfiguration jobConf = (org.apache.sqoop.core.connector.ftp.configuration.ExportJobConfiguration) ConfigurationUtils.getConfigConnectorJob(conf);
            if (FileOprType.IGNORE.equals(jobConf.file.fileOprType)) {
                setTargetFilesForFTPServer(connConf, jobConf);
            }
        }

        // Enum valueOf throws IllegalArgumentException for a name that is not a SplitType constant
        // and NullPointerException when the key is absent.
        SplitType splitType = SplitType.valueOf(conf.get("loader.job.hdfs.file.split.type"));

        List<Path> paths = new LinkedList<Path>();
        List<Path> emptyFilePaths = new LinkedList<Path>();
        List<Path> emptyDirPaths = new LinkedList<Path>();
        if (ExtractorType.NUM.equals(context.getExtractorType().getType())) {
            LOG.info("map number: {}", context.getExtractorType().getExtractorValue());
        } else {
            LOG.info("map size: {}", context.getExtractorType().getExtractorValue());
        }

        // jobConfiguration must be the framework ExportJobConfiguration; its input form supplies a
        // file-name filter and a path filter used while walking the input.
        String fileFilter = ((org.apache.sqoop.framework.configuration.ExportJobConfiguration)jobConfiguration).input.fileFilter;
        String pathFilter = ((org.apache.sqoop.framework.configuration.ExportJobConfiguration)jobConfiguration).input.pathFilter;

        String inputFile = conf.get("mapred.input.dir");
        if (StringUtils.isBlank(inputFile)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0021, LanguageError.ERROR_173.getMessage());
        }
        this.inputpath = new Path(inputFile.trim());
        // Listing and sizing run against this copy after ObsUtils.setBusinessFileSystem is applied
        // to it, while the computed lists are written to the original conf.
        Configuration newConfig = new Configuration(conf);

        ObsUtils.setBusinessFileSystem(newConfig);
        try {
            getAllFileInfo(newConfig, fileFilter, pathFilter, paths, emptyFilePaths, emptyDirPaths);
            LOG.debug("Input not empty files: {}", paths);
            LOG.debug("Input empty files: {}", emptyFilePaths);
            LOG.debug("Input empty directories: {}", emptyDirPaths);

            // The limit counts empty files and empty directories too, e.g. 8 non-empty files, 2
            // empty files and 1 empty directory are checked as 11.
            ConfigurationUtils.checkMaxFileNum(paths.size() + emptyFilePaths.size() + emptyDirPaths.size(), conf);

            // Each entry is "inputpath;path" and Configuration.setStrings joins entries with
            // commas; for empty directories both halves are URL-encoded, for the two file lists
            // only the file path is.
            saveEmptyDirList(conf, emptyDirPaths);
            saveListToConf(conf, "org.apache.sqoop.common.input.emptyfile.list", emptyFilePaths);
            saveListToConf(conf, "org.apache.sqoop.common.input.file.list", paths);

            // 根据传入的map数量或封装的大小来生成对应的map, 存放其文件信息在对应的map中
            List<FileBean> fileBeanList = new LinkedList<FileBean>();
            // Sizes are fetched again per path from the same file system; a file removed after
            // listing makes getFileStatus throw, which surfaces as MAPRED_EXEC_0021.
            FileSystem fs = FileSystem.get(newConfig);
            for (Path path : paths) {
                FileStatus fileStatus = fs.getFileStatus(path);
                String fileName = path.toString();
                long fileSize = fileStatus.getLen();
                FileBean fileBean = new FileBean(fileName, fileSize, "");
                fileBeanList.add(fileBean);
            }

            // Only non-empty files go into splitting; empty files and directories reach a
            // partition only through addEmptyFilePartition.
            FileSplitContext fileSplitcontext = new FileSplitContext(fileBeanList, context.getExtractorType(), splitType);

            List<List<FileSplitInfo>> fileSplitInfoes = fileSplitcontext.getSplits();
            List<Partition> partitions = convert2Partitons(fileSplitInfoes);
            // With any split type other than FILE, empty files and empty directories appear only
            // in the conf lists written above and get no partition.
            if (SplitType.FILE.equals(splitType)) {
                addEmptyFilePartition(partitions, emptyFilePaths, emptyDirPaths);
            }

            LOG.info("Partition number : {}", partitions.size());
            LOG.debug("Partition info : {}", partitions);
            return partitions;
        } catch (SqoopException e) {
            throw e;
        } catch (IOException e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0021, e.getMessage(), e);
        }
    }

    /**
     * Produces one partition per inner list, in the order FileSplitContext returned them; every
     * split stays in its partition, and those whose relative path matches a remote sub path only
     * get the skipped flag.
     */
    private List<Partition> convert2Partitons(List<List<FileSplitInfo>> inputSplits) {
        List<Partition> partitions = new ArrayList<Partition>();
        for (List<FileSplitInfo> fileSplitInfoes : inputSplits) {
            List<HdfsFileSplitInfo> hdfsFileSplitInfoes = new ArrayList<HdfsFileSplitInfo>();
            for (FileSplitInfo fileSplitInfo : fileSplitInfoes) {
                String srcFileSubPath = StringUtils.substringAfter(fileSplitInfo.getFileName(), inputpath.toString());
                // Remote "/out/x/y.csv" with output path "/out" also yields "/x/y.csv", so that
                // split is set skipped; the break stops at the first match.
                for (String targetFileSubPath : targetFileSubPaths) {
                    if (StringUtils.equals(srcFileSubPath, targetFileSubPath)) {
                        fileSplitInfo.setSkipped(true);
                        break;
                    }
                }
                hdfsFileSplitInfoes.add(new HdfsFileSplitInfo(fileSplitInfo));
            }
            partitions.add(new HdfsExportPartition(inputpath.toString(), hdfsFileSplitInfoes));
        }
        return partitions;
    }

    /**
     * Appends at most one extra partition holding every empty file and every empty directory;
     * returns without adding anything when both lists are empty.
     */
    private void addEmptyFilePartition(List<Partition> partitions,
            List<Path> emptyFilePaths, List<Path> emptyDirPaths) {

        if (emptyFilePaths.isEmpty() && emptyDirPaths.isEmpty()) {
            return;
        }

        List<HdfsFileSplitInfo> fileSplits = new ArrayList<HdfsFileSplitInfo>();
        HdfsFileSplitInfo fileSplit = null;
        if (!emptyFilePaths.isEmpty()) {
            for (Path emptyFilePath : emptyFilePaths) {
                String srcFileSubPath = StringUtils.substringAfter(emptyFilePath.toString(), inputpath.toString());
                boolean isSkipped = false;
                // Empty files use the same relative-path match as convert2Partitons, so an empty
                // input file already present remotely is flagged skipped.
                for (String targetFileSubPath : targetFileSubPaths) {
                    if (StringUtils.equals(srcFileSubPath, targetFileSubPath)) {
                        isSkipped = true;
                        break;
                    }
                }
                // Zero for both numeric arguments; the fourth argument is false here and true for
                // directories below.
                fileSplit = new HdfsFileSplitInfo(emptyFilePath.toString(), 0L, 0L, false, isSkipped);
                fileSplits.add(fileSplit);
            }
        }

        if (!emptyDirPaths.isEmpty()) {
            for (Path emptyDirPath : emptyDirPaths) {
                // Directories are never flagged skipped, since only files are compared with
                // targetFileSubPaths.
                fileSplit = new HdfsFileSplitInfo(emptyDirPath.toString(), 0L, 0L, true, false);
                fileSplits.add(fileSplit);
            }
        }

        if (fileSplits.size() > 0) {
            partitions.add(new HdfsExportPartition(inputpath.toString(), fileSplits));
        }
    }

    /**
     * Fills the three caller-supplied lists and returns the total byte size of the files that pass
     * both filters; a missing input path throws MAPRED_EXEC_0021 with the path in the message.
     */
    private long getAllFileInfo(Configuration conf, String fileFilter, String pathFilter,
            List<Path> paths, List<Path> emptyFilePaths, List<Path> emptyDirPaths) throws IOException {
        long totalFileSize = 0L;
        FileSystem fs = FileSystem.get(conf);
        if (!fs.exists(inputpath)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0021,
                    LanguageError.ERROR_164.getMessage()
                            + " " + inputpath
                            + " "
                            + LanguageError.ERROR_165.getMessage());
        }

        // A single input file is checked against the file filter only, not the path filter; if
        // rejected, all three lists stay empty and 0 is returned.
        if (fs.isFile(inputpath)) {
            if (!CommonTools.filterFile(inputpath.toString(), fileFilter)) {
                LOG.debug("Skipped the file[{}]. File filter: {}", inputpath, fileFilter);
                return totalFileSize;
            }

            FileStatus fileStatus = fs.getFileStatus(inputpath);
            long fileSize = fileStatus.getLen();
            Path path = fileStatus.getPath();
            if (fileSize != 0) {
                paths.add(path);
            } else {
                emptyFilePaths.add(path);
            }
            totalFileSize += fileStatus.getLen();
            LOG.info("The total size of input files is {}", totalFileSize);
            return totalFileSize;
        }

        // Mutable copy because subdirectory children are appended to this same list while it is
        // being walked, making the walk breadth-first over the whole tree.
        List<FileStatus> fileStatus = new LinkedList<FileStatus>();
        fileStatus.addAll(Arrays.asList(fs.listStatus(inputpath)));

        List<String> emptyDirList = new ArrayList<String>();
        // HashMap keyed by path string, so the order in which files reach paths and emptyFilePaths
        // is not the listing order.
        Map<String, Long> matchedFileMap = new HashMap<String, Long>();

        // Indexed loop re-reads size() each pass, so appended children are visited; a for-each
        // iterator would fail on the concurrent additions.
        for (int i = 0; i < fileStatus.size(); i++) {
            FileStatus status = fileStatus.get(i);
            if (status.isDirectory()) {
                List<FileStatus> subFileList = Arrays.asList(fs.listStatus(status.getPath()));
                // A directory counts as empty only when it has no entries at all; one holding only
                // files rejected by the file filter is neither recorded as empty nor yields any
                // file.
                if (subFileList == null || subFileList.size() == 0) {
                    emptyDirList.add(status.getPath().toString());
                } else {
                    fileStatus.addAll(subFileList);
                }
            } else if (status.isFile()) {
                Path path = status.getPath();
                if (!CommonTools.filterFile(path.toString(), fileFilter)) {
                    LOG.debug("Skipped the file[{}]. File filter: {}", path.toString(), fileFilter);
                    continue;
                }
                long size = status.getLen();
                matchedFileMap.put(path.toString(), size);
            }
        }

        // Empty directories are kept only when the path filter, applied with wildcard matching
        // relative to the input path, accepts them.
        if (!emptyDirList.isEmpty()) {
            for (String emptyDir : emptyDirList) {
                if (! CommonTools.filterPath(emptyDir, inputpath.toString(), pathFilter, FilterType.WILDCARD)) {
                    LOG.debug(emptyDir + " had been skipped, by " + pathFilter);
                    continue;
                }
                emptyDirPaths.add(new Path(emptyDir));
            }
        }

        if (!matchedFileMap.isEmpty()) {
            for (String matchedFile : matchedFileMap.keySet()) {
                String matchPath = StringUtils.substringBeforeLast(matchedFile, "/");
                if (! CommonTools.filterPath(matchPath, inputpath.toString(), pathFilter, FilterType.WILDCARD)) {
                    LOG.debug(matchPath + " had been skipped, by " + pathFilter);
                    continue;
                }
                Path filePath = new Path(matchedFile);
                long size = matchedFileMap.get(matchedFile);
                // Zero-length files add nothing to the total but still go to emptyFilePaths, so
                // they are exported as empty files rather than split.
                totalFileSize += size;
                if (size != 0) {
                    paths.add(filePath);
                } else {
                    emptyFilePaths.add(filePath);
                }
            }
        }

        LOG.info("The total size of input files is {}", totalFileSize);
        return totalFileSize;
    }

    /**
     * Both the input path and each directory are URL-encoded, so the ";" and "," separators are
     * not mistaken for characters inside a path.
     */
    private void saveEmptyDirList(Configuration conf, List<Path> paths) {
        List<String> fileList = new LinkedList<String>();
        for (Path path : paths) {
            fileList.add(UrlSafeUtils.urlEncode(inputpath.toString()) + ";" + UrlSafeUtils.urlEncode(path.toString()));
        }
        LOG.debug("Empty dir list: {}", fileList);
        conf.setStrings("org.apache.sqoop.common.input.emptydir.list",
                fileList.toArray(new String[]{}));
    }

    /**
     * Generic writer used for both the non-empty and the empty file lists under the key given by
     * the caller.
     */
    private void saveListToConf(Configuration conf, String key, List<Path> paths) {
        List<String> fileList = new LinkedList<String>();
        for (Path path : paths) {
            fileList.add(inputpath + ";" + UrlSafeUtils.urlEncode(path.toString()));
        }
        LOG.debug("Empty dir list: {}", fileList);
        conf.setStrings(key, fileList.toArray(new String[]{}));
    }

    /**
     * Shared by the SFTP and FTP listing; a non-numeric port becomes SqoopException
     * FIND_FILE_FAILED with message ERROR_166.
     */
    private int getPort(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SqoopException(SftpConnectorError.FIND_FILE_FAILED, LanguageError.ERROR_166.getMessage(), e);
        }
    }

    /**
     * Connection and file fields are semicolon-separated lists aligned by position: output path i
     * is listed on host i with port, user, password and encoding i, e.g. hosts "hostA;hostB" with
     * paths "/out1;/out2"; the loop runs once per output path.
     */
    private void setTargetFilesForSFTP(ConnectionConfiguration connConf, ExportJobConfiguration jobConf){
        Preconditions.checkNotNull(connConf, SftpConnectorError.FIND_FILE_FAILED, "the connConf is null");
        Preconditions.checkNotNull(jobConf, SftpConnectorError.FIND_FILE_FAILED, "the jobConf is null");
        ConnectionForm connForm = connConf.connection;
        ExportFileForm fileForm = jobConf.file;

        String delimitation = ";";
        String[] hostIps = StringUtils.split(connForm.sftpServerIp, delimitation);
        String[] hostPorts = StringUtils.split(connForm.sftpServerPort, delimitation);
        String[] hostUsers = StringUtils.split(connForm.sftpUser, delimitation);
        // The whole semicolon list is decrypted as one string with encryptToken and split
        // afterwards, so the decrypted text must keep the same positions as the host list.
        String[] hostPasswds = StringUtils.split(EncryptDecryptUtil.decrypt(connForm.sftpPassword, encryptToken), delimitation);

        String[] fileSrcPaths = StringUtils.split(fileForm.outputPath, delimitation);
        String[] fileEncodings;

        if (StringUtils.isNotBlank(fileForm.encodeType)){
            fileEncodings = StringUtils.split(fileForm.encodeType, delimitation);
        } else {
            // Without an encode type, one empty encoding is made per host so that fileEncodings[i]
            // is always set for aligned indexes.
            fileEncodings = new String[hostIps.length];
            for (int i = 0; i < hostIps.length; i++) {
                fileEncodings[i] = "";
            }
        }

        FilterType filterType = FilterType.WILDCARD;

        boolean isCompressive = false;
        if (jobConf.file.isCompressive != null) {
            isCompressive = jobConf.file.isCompressive;
        }

        String[] fileFilters = new String[fileSrcPaths.length];
        for(int i = 0; i < fileSrcPaths.length; i++) {
            Session session = null;
            ChannelSftp channel = null;

            try {
                int port = getPort(hostPorts[i]);
                session = SftpUtil.getSftpSession(hostIps[i], port, hostUsers[i], hostPasswds[i]);
                channel = SftpUtil.getSftpChannel(session);
                SftpFileBeanConn sftpFileBeanConn = new SftpFileBeanConn(hostIps[i], port, hostUsers[i], hostPasswds[i]);
                sftpFileBeanConn.setCompressive(isCompressive);
                sftpFileBeanConn.setEncodeType(fileEncodings[i]);
                sftpFileBeanConn.setInputPath(fileSrcPaths[i]);
                // Wildcard "*" with no path filter asks the listing for every file under the
                // output path.
                fileFilters[i] = "*";
                String pathFilter = null;
                List<FileBean> fileList = SftpUtil.lsFileBeans(session, channel, fileFilters[i], pathFilter, filterType, sftpFileBeanConn);

                if (fileList != null) {
                    for (FileBean fileBean : fileList) {
                        // Names are made relative to this server's own output path, so files on
                        // different servers share one set and are matched by relative path alone.
                        String targetFileSubPath = StringUtils.substringAfter(fileBean.getFileName(), fileSrcPaths[i]);
                        targetFileSubPaths.add(targetFileSubPath);
                    }
                }
            } finally {
                // Runs whether the connection or listing succeeded or threw, so each iteration
                // releases its own channel and session before the next host.
                SftpUtil.closeSftpRes(channel, session);
            }
        }

        hostPasswds = null;
    }

    /**
     * FTP counterpart of setTargetFilesForSFTP with the same positional alignment of hosts, ports,
     * users, passwords, encodings and output paths; the password is decrypted without the token.
     */
    private void setTargetFilesForFTPServer(org.apache.sqoop.core.connector.ftp.configuration.ConnectionConfiguration connConf,
            org.apache.sqoop.core.connector.ftp.configuration.ExportJobConfiguration jobConf){
        Preconditions.checkNotNull(connConf, FtpConnectorError.FIND_FILE_FAILED, "the connConf is null");
        Preconditions.checkNotNull(jobConf, FtpConnectorError.FIND_FILE_FAILED, "the jobConf is null");
        org.apache.sqoop.core.connector.ftp.configuration.ConnectionForm connForm = connConf.connection;
        org.apache.sqoop.core.connector.ftp.configuration.ExportFileForm fileForm = jobConf.file;

        String delimitation = ";";
        String[] hostIps = StringUtils.split(connForm.ftpServerIp, delimitation);
        String[] hostPorts = StringUtils.split(connForm.ftpServerPort, delimitation);
        String[] hostUsers = StringUtils.split(connForm.ftpUser, delimitation);
        String[] hostPasswds = StringUtils.split(EncryptDecryptUtil.decrypt(connForm.ftpPassword), delimitation);

        String[] fileSrcPaths = StringUtils.split(fileForm.outputPath, delimitation);
        String[] fileEncodings;

        if (StringUtils.isNotBlank(fileForm.encodeType)){
            fileEncodings = StringUtils.split(fileForm.encodeType, delimitation);
        } else {
            fileEncodings = new String[hostIps.length];
            for (int i = 0; i < hostIps.length; i++) {
                fileEncodings[i] = "";
            }
        }

        FilterType filterType = FilterType.WILDCARD;

        boolean isCompressive = false;
        if (fileForm.isCompressive != null) {
            isCompressive = fileForm.isCompressive;
        }

        String[] fileFilters = new String[fileSrcPaths.length];

        // Mode, protocol and file-name encoding come from the connection form and are shared by
        // every server in the loop.
        Object conectParam[] = new Object[3];
        conectParam[0] = connForm.ftpMode;
        conectParam[1] = connForm.ftpProtocol;
        conectParam[2] = connForm.fileNameEncodingType;

        for(int i = 0; i < fileSrcPaths.length; i++) {
            FTPClient ftpClient = null;
            String pathFilter;
            try {
                int port = getPort(hostPorts[i]);

                FtpFileBeanConn ftpFileBeanConn = new FtpFileBeanConn(hostIps[i], port, hostUsers[i], hostPasswds[i], conectParam);

                ftpFileBeanConn.setCompressive(isCompressive);
                ftpFileBeanConn.setEncodeType(fileEncodings[i]);
                //connect FTPClient
                ftpClient = FtpUtil.connectServer(ftpFileBeanConn);

                ftpFileBeanConn.setInputPath(fileSrcPaths[i]);
                fileFilters[i] = "*";
                // Empty path filter together with file filter "*" requests every file below the
                // output path.
                pathFilter = "";
                List<FileBean> fileList = FtpUtil.lsFileBeans(ftpClient, fileFilters[i], pathFilter, filterType, ftpFileBeanConn);

                if (fileList != null) {
                    for (FileBean fileBean : fileList) {
                        String targetFileSubPath = StringUtils.substringAfter(fileBean.getFileName(), fileSrcPaths[i]);
                        targetFileSubPaths.add(targetFileSubPath);
                    }
                }
            } finally {
                // Disconnects in finally so a failed listing on one server does not leave its
                // connection open before the next iteration.
                FtpUtil.disconnect(ftpClient);
            }
        }

        hostPasswds = null;
    }
}
