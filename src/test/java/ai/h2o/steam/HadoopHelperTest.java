/*
 * Starts one in-process HDFS and YARN cluster for the whole class and drives HadoopHelper through
 * ToolRunner, checking that every run returns 0 and then checking its printed output or its effect
 * on HDFS and YARN. The tests share the filesystem, so each one uses its own paths, but the root
 * permission set by one test persists for the tests that follow. helper is also used by the
 * Kerberos test, with that test's own configuration.
 */
package ai.h2o.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.SleepJob;
import org.apache.hadoop.mapreduce.TypeConverter;
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LogAggregationStatus;
import org.apache.hadoop.yarn.server.resourcemanager.rmapp.RMApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each action of the helper, as main does, against an in-process HDFS and YARN cluster. */
public class HadoopHelperTest {
    /**
     * Set once in startCluster and shared by every test; fs acts as the cluster's superuser.
     */
    private static MiniDFSCluster dfs;
    private static MiniMRYarnCluster yarn;
    private static Configuration conf;
    private static FileSystem fs;

    @BeforeClass
    public static void startCluster() throws Exception {
        Configuration c = new Configuration();
        c.set("mapreduce.framework.name", "yarn");
        // With aggregation on, a finished application's container logs are gathered for the logs
        // action to read.
        c.setBoolean("yarn.log-aggregation-enable", true);
        dfs = new MiniDFSCluster.Builder(c).build();
        fs = dfs.getFileSystem();
        yarn = new MiniMRYarnCluster("helper");
        yarn.init(c);
        yarn.start();
        // Taken from the started YARN cluster so it carries the ResourceManager addresses that
        // status, stop and logs need.
        conf = yarn.getConfig();
    }

    @AfterClass
    public static void stopCluster() {
        yarn.stop();
        dfs.shutdown();
    }

    /** Runs the helper as main does and returns what it printed on stdout and stderr. */
    static String helper(Configuration conf, String... args) throws Exception {
        // stdout and stderr both go into one buffer, so the returned text interleaves the two
        // streams.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            // The copy keeps the helper's changes out of the caller's conf. An exception thrown by
            // the helper still restores the streams before it propagates, which is what
            // assertThrows relies on.
            assertEquals(0, ToolRunner.run(new Configuration(conf), new HadoopHelper(), args));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    @Test
    public void versionNeedsNoJob() throws Exception {
        // trim drops the trailing line break from the printed version.
        assertEquals("1.2.0", helper(conf, "version").trim());
    }

    @Test
    public void hdfsMkdirCreatesDirectoryOnHdfs() throws Exception {
        helper(conf, "hdfs-mkdir", "-job", "/a/b");
        assertTrue(fs.getFileStatus(new Path("/a/b")).isDirectory());
    }

    @Test
    public void hdfsMkdirRunsAsRunAsUser() throws Exception {
        // bob is not the superuser, so he can create /bob only if the root is open to everyone.
        fs.setPermission(new Path("/"), new FsPermission((short) 0777));
        helper(conf, "hdfs-mkdir", "-job", "/bob", "-run_as_user", "bob");
        assertEquals("bob", fs.getFileStatus(new Path("/bob")).getOwner());
    }

    @Test
    public void hdfsAccessThrowsOnlyWithoutReadWrite() throws Exception {
        // The directory is owned by the superuser with mode 0700, so the first call has access and
        // eve has none.
        fs.mkdirs(new Path("/private"), new FsPermission((short) 0700));
        helper(conf, "hdfs-access", "-job", "/private");
        assertThrows(AccessControlException.class,
                () -> helper(conf, "hdfs-access", "-job", "/private", "-run_as_user", "eve"));
    }

    @Test
    public void hdfsRmdirRecRemovesTree() throws Exception {
        // create also makes the missing parents, so rmdir-rec has to delete a directory that is
        // not empty.
        fs.create(new Path("/tree/dir/file")).close();
        helper(conf, "hdfs-rmdir-rec", "-job", "/tree");
        assertFalse(fs.exists(new Path("/tree")));
    }

    /**
     * The polling loops below have no limit of their own; this timeout bounds them.
     */
    @Test(timeout = 180000)
    public void statusStopAndLogsOfSampleJob() throws Exception {
        // alice, not the superuser, owns the job and reads its logs without -run_as_user.
        UserGroupInformation alice = UserGroupInformation.createRemoteUser("alice");
        Job job = alice.doAs((PrivilegedExceptionAction<Job>) () -> {
            SleepJob sleep = new SleepJob();
            sleep.setConf(new Configuration(conf));
            // One mapper that sleeps 600000 ms and no reducers keep the job running long enough
            // for status and stop.
            Job j = sleep.createJob(1, 0, 600000, 1, 0, 0);
            j.submit();
            return j;
        });
        // Waiting for RUNNING is what lets status report "complete: false".
        while (job.getJobState() != JobStatus.State.RUNNING) {
            Thread.sleep(500);
        }
        // The helper takes the id without its prefix; for example, job_123_0001 becomes 123_0001.
        String id = job.getJobID().toString().substring("job_".length());
        String status = helper(conf, "status", "-job", id);
        assertTrue(status, status.contains("Job: job_" + id) && status.contains("complete: false"));

        helper(conf, "stop", "-job", id);
        RMApp app = yarn.getResourceManager().getRMContext().getRMApps()
                .get(TypeConverter.toYarn(job.getJobID()).getAppId());
        // The logs action runs only after aggregation has SUCCEEDED, so the killed job's logs
        // exist by then.
        while (app.getLogAggregationStatusForAppReport() != LogAggregationStatus.SUCCEEDED) {
            Thread.sleep(500);
        }
        assertEquals(FinalApplicationStatus.KILLED, app.getFinalApplicationStatus());
        // Another user's log directory, which alice may not enter.
        fs.mkdirs(new Path("/tmp/logs/bob"), new FsPermission((short) 0700));
        // The call runs as alice, the job's owner, and expects a container header that reuses the
        // job's id digits.
        String logs = alice.doAs((PrivilegedExceptionAction<String>) () -> helper(conf, "logs", "-job", id));
        assertTrue(logs.contains("Container: container_" + id));
    }

    @Test
    public void unknownIdsPrintNothingAndBadAppIdFails() throws Exception {
        // This id belongs to no submitted job, so status and stop print nothing yet still return
        // 0. A non-numeric id makes logs throw IllegalArgumentException.
        assertEquals("", helper(conf, "status", "-job", "1500000000000_0001"));
        assertEquals("", helper(conf, "stop", "-job", "1500000000000_0001"));
        assertThrows(IllegalArgumentException.class, () -> helper(conf, "logs", "-job", "x"));
    }
}
