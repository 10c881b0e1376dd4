/*
 * A command-line Hadoop tool: given a subcommand and an id or path, it kills or reports a
 * MapReduce job, prints a YARN application's aggregated logs, or checks, creates or recursively
 * deletes a file-system path. main hands the arguments to ToolRunner, which builds the
 * Configuration and calls run. run parses the arguments into instance fields, returns early for
 * version, requires -job, picks an identity (keytab login, proxy user or plain remote user) and
 * then dispatches on the action code, either directly or inside doAs. Every action method reads
 * the shared jobId field, which holds a path for the hdfs-* subcommands, so parseArgs must run
 * before any of them.
 */
package ai.h2o.steam;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.mapred.FileAlreadyExistsException;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.logaggregation.ContainerLogsRequest;
import org.apache.hadoop.yarn.logaggregation.filecontroller.LogAggregationFileController;
import org.apache.hadoop.yarn.logaggregation.filecontroller.LogAggregationFileControllerFactory;
import org.apache.hadoop.yarn.util.ConverterUtils;

public class HadoopHelper extends Configured implements Tool {
    /**
     * Action codes compared by run's switches; parseArgs always replaces the initial 0 or exits.
     */
    private final int STOP = 1;
    private final int STATUS = 2;
    private final int VERSION = 3;
    private final int LOGS = 4;
    private final int HDFS_ACCESS = 5;
    private final int HDFS_MKDIR = 6;
    private final int HDFS_RMDIR_REC = 7;
    /**
     * Printed by the version subcommand, which needs no other arguments.
     */
    private final String version = "1.2.0";
    private int action = 0;
    private String jobId = null;
    private String principal = null;
    private String keytabPath = null;
    /**
     * With a keytab login this is the impersonated user; without one it becomes a credential-less
     * remote user.
     */
    private String runAsUser = null;

    /**
     * Exits the JVM with status 1, so no caller continues past a call to it.
     */
    static void usage() {
        System.err.printf(
                "\n" +
                "Usage: hadoop-helper\n" +
                "         <stop/status>" +
                "  [-job <job/application_id>]\n" +
                "           [-principal <kerberos principal> -keytab <keytab_path> [-run_as_user <impersonating user>] | -run_as_user <hadoop user>]\n" +
                "\n"
        );
        System.exit(1);
    }

    /**
     * Any unrecognised first word falls back to STOP, so "kill -job 1234_0001" kills the job. Each
     * flag consumes the following argument, and a repeated flag overwrites the earlier value.
     */
    void parseArgs(String[] args) {
        if(args.length < 1) {
            usage();
        }
        else if (args[0].equals("stop")) {
            action = STOP;
        }
        else if (args[0].equals("status")) {
            action = STATUS;
        }
        else if (args[0].equals("version")) {
            action = VERSION;
        }
        else if(args[0].equals("logs")) {
            action = LOGS;
        }
        else if(args[0].equals("hdfs-access")) {
            action = HDFS_ACCESS;
        }
        else if(args[0].equals("hdfs-mkdir")) {
            action = HDFS_MKDIR;
        }
        else if(args[0].equals("hdfs-rmdir-rec")) {
            action = HDFS_RMDIR_REC;
        }
        else {
            action = STOP;
        }

        for (int i = 1; i < args.length; i++) {
            String s = args[i];
            if (s.equals("-job")) {
                // Steps onto the flag's value: for ["status","-job","1234_0001"], i goes from 1 to
                // 2 and jobId becomes "1234_0001".
                i++;
                if (i >= args.length) {
                    usage();
                }
                jobId = args[i];
            }
            else if (s.equals("-principal") || s.equals("-p")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                principal = args[i];
            }
            else if (s.equals("-keytab") || s.equals("-kt")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                keytabPath = args[i];
            }
            else if (s.equals("-run_as_user")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                runAsUser = args[i];
            }
            else if (args[0].equals("-job")) {
                jobId = args[i];
            }
        }
    }

    void validateArgs() {
        // Every action except version needs this value, as a job or application id or as a path.
        if (jobId == null) {
            System.err.println("ERROR: Missing required argument '-job'");
            usage();
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        parseArgs(args);
        // Checked before validateArgs so that "version" works without -job.
        if(action == VERSION) {
            System.out.println(version);
            return 0;
        }
        validateArgs();

        Configuration conf = getConf();
        // Must come before any login or user creation so UserGroupInformation uses this
        // configuration's security settings.
        UserGroupInformation.setConfiguration(conf);

        UserGroupInformation ugi = null;
        // A keytab login needs both values; with only one of them, that value is ignored and the
        // run_as_user branch below decides.
        if(principal != null && keytabPath != null) {
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
            if(runAsUser != null) {
                // Impersonates runAsUser, with the keytab principal as the real user.
                ugi = UserGroupInformation.createProxyUser(runAsUser, UserGroupInformation.getLoginUser());
            }
        } else if(runAsUser != null) {
            ugi = UserGroupInformation.createRemoteUser(runAsUser);
        }

        // With no ugi, actions run as the current login user: the keytab principal or the process
        // user.
        if(ugi == null) {
            switch(action) {
                case STOP:
                    killJob(conf);
                    break;
                case STATUS:
                    statusJob(conf);
                    break;
                case LOGS:
                    logsJob(conf);
                    break;
                case HDFS_ACCESS:
                    hdfsAccessJob(conf);
                    break;
                case HDFS_MKDIR:
                    hdfsMkdirJob(conf);
                    break;
                case HDFS_RMDIR_REC:
                    hdfsRmdirRecJob(conf);
                    break;
                default:
                    usage();
            }
        }
        else {
            // Runs the chosen action under the ugi identity; each action method returns null, so
            // its result is returned as the Void doAs expects.
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    switch(action) {
                        case STOP:
                            return killJob(conf);
                        case STATUS:
                            return statusJob(conf);
                        case LOGS:
                            return logsJob(conf);
                        case HDFS_ACCESS:
                            return hdfsAccessJob(conf);
                        case HDFS_MKDIR:
                            return hdfsMkdirJob(conf);
                        case HDFS_RMDIR_REC:
                            return hdfsRmdirRecJob(conf);

                        default:
                            System.out.println("Invalid action " + action);
                            usage();
                            break;
                    }
                    return null;
                }
            });
        }
        // Always 0; failures reach main as exceptions and become exit status 1.
        return 0;
    }

    public Void hdfsRmdirRecJob(Configuration conf) throws Exception {
        Cluster cluster = new Cluster(conf);
        // The true flag deletes the directory together with everything below it.
        cluster.getFileSystem().delete(new Path(jobId), true);
        return null;
    }

    public Void hdfsMkdirJob(Configuration conf) throws Exception {
        Cluster cluster = new Cluster(conf);
        cluster.getFileSystem().mkdirs(new Path(jobId), new FsPermission("777"));
        return null;
    }

    public Void hdfsAccessJob(Configuration conf) throws Exception {
        Cluster cluster = new Cluster(conf);
        // Returns normally only when the caller may read and write the path; otherwise the
        // exception makes the process exit with 1, so the exit code carries the answer.
        cluster.getFileSystem().access(new Path(jobId), FsAction.READ_WRITE);
        return null;
    }

    public Void killJob(Configuration conf) throws Exception {
        Cluster cluster = new Cluster(conf);
        // Adds the prefix that JobID.forName expects: jobId "1234_0001" becomes "job_1234_0001".
        Job job = cluster.getJob(JobID.forName(String.format("job_%s", jobId)));
        // An unknown job leaves the process silent with exit status 0.
        if(job == null) {
            return null;
        }
        job.killJob();
        return null;
    }

    public Void statusJob(Configuration conf) throws Exception {
        Cluster cluster = new Cluster(conf);
        Job job = cluster.getJob(JobID.forName(String.format("job_%s", jobId)));
        if(job == null) {
            return null;
        }
        System.out.println(job.toString());
        System.out.println("complete: " + job.isComplete());
        return null;
    }

    public Void logsJob(Configuration conf) throws Exception {

        ContainerLogsRequest request = new ContainerLogsRequest();

        ApplicationId appId;
        try {
            // The same bare id serves both forms: "1234_0001" becomes "application_1234_0001" here
            // and "job_1234_0001" in killJob.
            appId = ConverterUtils.toApplicationId(String.format("application_%s", jobId));
        }
        catch(Exception e) {
            System.err.println("Invalid ApplicationId specified");
            throw e;
        }
        request.setAppId(appId);
        // Without -run_as_user the owner is the acting user: the keytab principal or the process user.
        String owner = runAsUser != null ? runAsUser : UserGroupInformation.getCurrentUser().getShortUserName();
        request.setAppOwner(owner);
        // Long.MAX_VALUE lifts any byte limit, so whole log files are printed.
        request.setBytes(Long.MAX_VALUE);
        LogAggregationFileControllerFactory fcf = new LogAggregationFileControllerFactory(conf);
        // Chooses the controller for the format the logs were aggregated in; the owner is used to
        // locate the application's remote log directory.
        LogAggregationFileController fc = fcf.getFileControllerForRead(appId, owner);
        fc.readAggregatedLogs(request, System.out);

        return null;
    }

    public static void main(String[] args) {

        try {
            // ToolRunner strips generic Hadoop options such as -D or -conf into the configuration
            // and passes the remaining arguments to run.
            ToolRunner.run(new HadoopHelper(), args);
        } catch(FileAlreadyExistsException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
            System.exit(1);
        }
        // Reached only when run returns normally; its return value is not used as the exit code.
        System.exit(0);
    }
}
