/*
 * Starts a MiniKdc holding a keytab for alice and a MiniDFSCluster that lets alice act for other
 * users, then runs the helper's hdfs-mkdir twice under Kerberos settings: once as alice herself,
 * once impersonating carol. The owners of the new directories show which identity the helper used.
 * The single Configuration is changed after the cluster is built, so the cluster runs with simple
 * authentication while the helper's copy asks for Kerberos.
 */
package ai.h2o.steam;

import static ai.h2o.steam.HadoopHelperTest.helper;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Keytab login, alone and impersonating -run_as_user; its own JVM, as UserGroupInformation is static. */
public class HadoopHelperKerberosTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void keytabLoginActsAsPrincipalOrImpersonatedUser() throws Exception {
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir.newFolder());
        kdc.start();
        File keytab = new File(dir.getRoot(), "alice.keytab");
        kdc.createPrincipal(keytab, "alice");
        Configuration conf = new Configuration();
        conf.set("mapreduce.framework.name", "yarn");
        // Set before the cluster starts: its RPC client, shared with the helper's, keeps this setting.
        conf.setBoolean("ipc.client.fallback-to-simple-auth-allowed", true);
        // These proxy-user settings let alice impersonate any user from any host; without them the
        // NameNode would refuse the -run_as_user call.
        conf.set("hadoop.proxyuser.alice.hosts", "*");
        conf.set("hadoop.proxyuser.alice.groups", "*");
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).build();
        try {
            // Opening the root to everyone lets both alice and the impersonated carol create
            // top-level directories.
            dfs.getFileSystem().setPermission(new Path("/"), new FsPermission((short) 0777));
            // Set only after the cluster is built, so the NameNode keeps simple authentication and
            // only the helper's copy of conf logs in with the keytab.
            conf.set("hadoop.security.authentication", "kerberos");
            String kt = keytab.getPath();
            helper(conf, "hdfs-mkdir", "-job", "/alice", "-principal", "alice@EXAMPLE.COM", "-keytab", kt);
            helper(conf, "hdfs-mkdir", "-job", "/carol", "-principal", "alice@EXAMPLE.COM", "-keytab", kt,
                    "-run_as_user", "carol");
            // A plain keytab login owns the directory under the principal's short name; an
            // impersonated call owns it as the proxied user.
            assertEquals("alice", dfs.getNameNodeRpc().getFileInfo("/alice").getOwner());
            assertEquals("carol", dfs.getNameNodeRpc().getFileInfo("/carol").getOwner());
        } finally {
            dfs.shutdown();
            kdc.stop();
        }
    }
}
