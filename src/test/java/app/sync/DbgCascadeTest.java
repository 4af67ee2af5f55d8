package app.sync;
import com.brasatix.device.AppTestBase;
import org.junit.Test;
public class DbgCascadeTest extends AppTestBase {
	@Test public void t() throws Exception {
		String s = "<ETMDMP V='2.0.1'><MDM2028 FV='1' COLS='Region\u007fSite'><R North\u007fNorth Plant/><R North\u007fWater Tower/></MDM2028></ETMDMP>";
		xml.MessageReader r = new xml.MessageReader(new java.io.ByteArrayInputStream(s.getBytes("US-ASCII")));
		String t; while ((t = r.readTag()) != null) System.out.println("DBG tag=" + t + " attrs=" + r.getAttributes() + " rem=[" + r.getRemainder() + "] split=" + app.util.StringUtil.splitByChar(" " + r.getRemainder(), '\u007f').size());
		new CascadeListSyncTask(501, 5013).readBody(new java.io.ByteArrayInputStream(s.getBytes("US-ASCII")));
	}
}
