/*
 * Builds output file names and strips input path prefixes from source file paths. dropPrefixPath
 * reduces a full path to the part after a known input directory or file prefix;
 * createOriginalFileName tags that result with "originalFileName:", and getOriginalFileName
 * removes the tag again through the same method. createFileNameWithOrgName joins an output path
 * with such a tagged name, while createFileName instead appends a job name and a timestamp from
 * DataTypeUtil.
 */
package org.apache.sqoop.connector.common;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileProcessUtil {
    private static final Logger LOG = Logger.getLogger(FileProcessUtil.class);
    public static String dropPrefixPath(String fullFileName,String inputDirOrFilePre){
        String targetPath = "";
        //通过inputDirOrFilePre去掉fullFileName中前面HDFS信息
        int index = fullFileName.indexOf(inputDirOrFilePre);
        if(0 < index){
            // 去除prefix前面的信息
            fullFileName = fullFileName.substring(index);
        }

        // 去除完整路径，只保留文件名
        if(!fullFileName.startsWith(inputDirOrFilePre)){
            return fullFileName;
        }

        if(inputDirOrFilePre.equals(fullFileName)){
            // 此为输入时文件本身
            targetPath = new File(fullFileName).getName();
        }
        else{
            //此为输入时一个目录
            targetPath = StringUtils.substringAfter(fullFileName,inputDirOrFilePre);
        }

        // A blank result is only logged, not thrown, so callers still receive the empty name.
        if(StringUtils.isBlank(targetPath)){
            LOG.error("The file name is incorrect:" + fullFileName);
        }

        return targetPath;
    }

    public static String createOriginalFileName(String fullFileName,String inputDirOrFile){
        // 去除完整路径，只保留文件名
        String originalFileName = FileProcessUtil.dropPrefixPath(fullFileName,inputDirOrFile);
        return "originalFileName:" + originalFileName;
    }

    /**
     * "originalFileName:a/b.csv" gives "a/b.csv"; text without the tag comes back unchanged.
     */
    public static String getOriginalFileName(String originalFileName){
        return FileProcessUtil.dropPrefixPath(originalFileName,"originalFileName:");
    }

    /**
     * Uses ".csv" as the default suffix.
     */
    public static String createFileName(String path,String jobName){
        return createFileName(path,jobName,".csv");
    }


    /**
     * Example: path "/out" and jobName "job1" give "/out/job1-" plus the current timestamp plus
     * the suffix; an empty jobName leaves out both the name and the dash.
     */
    public static String createFileName(String path,String jobName,String suffix){
        StringBuilder fileNameStr = new StringBuilder();
        fileNameStr.append(path);
        // fix outputFileStr end add "/"
        if(!path.endsWith("/")){
            fileNameStr.append("/");
        }
        // for unique file name,add jobName and timestamp
        if(StringUtils.isNotEmpty(jobName)){
            fileNameStr.append(jobName).append("-");
        }
        else{
            LOG.info("jobName is empty.");
        }

        fileNameStr.append(DataTypeUtil.getCurrentTimestamp());
        fileNameStr.append(suffix);
        return fileNameStr.toString();
    }

    public static String createFileNameWithOrgName(String path,String originalFileName){
        return createFileNameWithOrgName(path,originalFileName,null);
    }
    /**
     * A null or empty suffix appends nothing.
     */
    public static String createFileNameWithOrgName(String path,String originalFileName,String suffix){
        originalFileName = getOriginalFileName(originalFileName);

        StringBuilder fileNameStr = new StringBuilder();
        fileNameStr.append(path);
        // fix outputFileStr end add "/"
        if(!path.endsWith("/")){
            // A slash is added only when the path lacks a trailing one and the name lacks a
            // leading one, so "/out" and "/a.csv" join as "/out/a.csv".
            if(originalFileName.indexOf("/") != 0){
                fileNameStr.append("/");
            }
        }
        if(StringUtils.isNotEmpty(originalFileName)){
            fileNameStr.append(originalFileName);
        }
        if(StringUtils.isNotEmpty(suffix)){
            fileNameStr.append(suffix);
        }
        return fileNameStr.toString();
    }
}
