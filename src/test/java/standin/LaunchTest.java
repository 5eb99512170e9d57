package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnonex.strugglelandlord.Strugglelandlord;
import com.ixnonex.tvpay.IxnoNexCommon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public TestHost app = new TestHost();

	@Test
	public void launcherOpensTheGameWhichInitialisesTheSdkAgainstTheServer() throws Exception {
		String out = app.run("wait 1000");
		assertTrue(out, out.contains("screen: com.ixnonex.strugglelandlord.Strugglelandlord"));
		assertTrue(out, out.contains("closed: com.ixnonex.dbad.MyActivity"));
		IxnoNexCommon sdk = IxnoNexCommon.getInstance();
		assertFalse(sdk.getSession().isEmpty());
		assertEquals(100, sdk.getProductPrice("1"));
		assertTrue(sdk.getProductIsGold("15"));
		assertTrue(sdk.getSDKInitStatus());
		assertTrue(Strugglelandlord.getInstance() != null);
	}
}
