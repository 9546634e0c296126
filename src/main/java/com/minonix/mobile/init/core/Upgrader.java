/*
 * Drives client start-up versioning: init compares the stored version with the build's version,
 * does a first-time initialization when nothing is stored, and otherwise upgrades through the
 * ordered regs table. It finds the entry whose target equals the build's version and starts the
 * recursive AbstractUpgrade.upgrade there, passing an UpgraderChain for the preceding index so
 * earlier steps run first. The static initer and regs are shared with UpgraderChain, and
 * customUpgraders is read by AbstractUpgrade. On failure a dialog offers a full re-initialization
 * followed by process exit.
 */
package com.minonix.mobile.init.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import cn.edu.dhu.iportal.R;

import com.minonix.iportal.CrashHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.mobile.init.patches.Initializer;
import com.minonix.mobile.init.patches.Upgrade14;
import com.minonix.mobile.init.patches.Upgrade15;
import com.minonix.mobile.init.patches.Upgrade16;
import com.minonix.mobile.init.patches.Upgrade17;
import com.minonix.mobile.init.patches.Upgrade17_1;
import com.minonix.mobile.init.patches.Upgrade17_2;
import com.minonix.mobile.init.patches.Upgrade17_3;
import com.minonix.mobile.init.patches.Upgrade17_4;
import com.minonix.mobile.init.patches.Upgrade17_5;
import com.minonix.mobile.init.patches.Upgrade17_6;
import com.minonix.mobile.init.patches.Upgrade17_7;
import com.minonix.mobile.init.patches.Upgrade17_8;
import com.minonix.mobile.init.patches.Upgrade17_9;
import com.minonix.mobile.init.patches.Upgrade17_91;
import com.minonix.mobile.init.patches.Upgrade18;
import com.minonix.mobile.init.patches.Upgrade18_1;
import com.minonix.mobile.init.patches.Upgrade18_2;
import com.minonix.mobile.init.patches.Upgrade18_3;
import com.minonix.mobile.init.patches.Upgrade18_4;
import com.minonix.mobile.init.patches.Upgrade18_5;
import com.minonix.mobile.init.patches.Upgrade18_6;
import com.minonix.mobile.init.patches.Upgrade18_7;
import com.minonix.mobile.init.patches.Upgrade18_8;
import com.minonix.mobile.init.patches.Upgrade18_9;
import com.minonix.mobile.init.patches.Upgrade18_91;
import com.minonix.mobile.init.patches.Upgrade18_92;
import com.minonix.mobile.init.patches.Upgrade18_93;
import com.minonix.mobile.init.patches.Upgrade18_94;
import com.minonix.mobile.init.patches.Upgrade18_95;
import com.minonix.mobile.init.patches.Upgrade18_96;
import com.minonix.mobile.init.patches.Upgrade18_97;
import com.minonix.mobile.init.patches.Upgrade18_98;
import com.minonix.mobile.init.patches.Upgrade19;
import com.minonix.mobile.init.patches.Upgrade19_1;
import com.minonix.mobile.init.patches.Upgrade19_2;
import com.minonix.mobile.init.patches.Upgrade19_21;
import com.minonix.mobile.init.patches.Upgrade19_22;
import com.minonix.mobile.init.patches.Upgrade19_23;
import com.minonix.mobile.init.patches.Upgrade19_24;
import com.minonix.mobile.init.patches.Upgrade19_25;
import com.minonix.mobile.init.patches.Upgrade19_26;
import com.minonix.mobile.init.patches.Upgrade19_27;
import com.minonix.mobile.init.patches.Upgrade19_28;
import com.minonix.mobile.init.patches.Upgrade19_29;
import com.minonix.mobile.init.patches.Upgrade19_3;
import com.minonix.mobile.init.patches.Upgrade19_31;
import com.minonix.mobile.init.patches.Upgrade19_4;
import com.minonix.mobile.init.patches.Upgrade20;
import com.minonix.mobile.init.patches.Upgrade20_1;
import com.minonix.mobile.init.patches.Upgrade20_2;
import com.minonix.mobile.init.patches.Upgrade20_3;
import com.minonix.mobile.init.patches.Upgrade20_4;
import com.minonix.mobile.init.patches.Upgrade20_5;
import com.minonix.mobile.init.patches.Upgrade20_6;
import com.minonix.mobile.init.patches.Upgrade20_7;
import com.minonix.mobile.init.patches.Upgrade20_8;
import com.minonix.mobile.init.patches.Upgrade20_9;
import com.minonix.mobile.init.patches.Upgrade21;
import com.minonix.mobile.init.patches.Upgrade21_1;
import com.minonix.mobile.init.patches.Upgrade21_2;
import com.minonix.mobile.init.patches.Upgrade21_3;
import com.minonix.mobile.init.patches.Upgrade21_4;
import com.minonix.mobile.init.patches.Upgrade21_5;
import com.minonix.mobile.init.patches.Upgrade21_6;
import com.minonix.mobile.init.patches.Upgrade21_7;
import com.minonix.mobile.init.patches.Upgrade21_8;
import com.minonix.mobile.init.patches.Upgrade21_9;

import java.util.HashMap;
import java.util.Map;

public class Upgrader {

	/**
	 * Shared with UpgraderChain and the dialog listener; created in init only when null, so later
	 * calls reuse the Context given the first time.
	 */
	public static AbstractInitializer initer;
	/**
	 * Ordered so each entry's source version equals the previous entry's target; UpgraderChain
	 * walks this array by index, so an entry out of order or a gap ends the walk in the
	 * unknown-old-version RuntimeException or in CannotUpgradeException. Arguments are source
	 * version, target version, upgrader, the value stored as newSvnVersion, and a remark. A new
	 * step is appended with the last target as its source.
	 */
	protected static UpgraderReg[] regs = { 
		new UpgraderReg("13", "14", new Upgrade14(), 11111, ""), 
		new UpgraderReg("14", "15", new Upgrade15(), 11799, ""),		
		new UpgraderReg("15", "16", new Upgrade16(), 11853, ""),
		new UpgraderReg("16", "17", new Upgrade17(), 11927, ""),
		new UpgraderReg("17", "17.1", new Upgrade17_1(), 12074, ""),
		new UpgraderReg("17.1", "17.2", new Upgrade17_2(), 12100, ""),
		new UpgraderReg("17.2", "17.3", new Upgrade17_3(), 12153, ""),
		new UpgraderReg("17.3", "17.4", new Upgrade17_4(), 12208, ""),
		new UpgraderReg("17.4", "17.5", new Upgrade17_5(), 12362, ""),
		new UpgraderReg("17.5", "17.6", new Upgrade17_6(), 12100, ""),
		new UpgraderReg("17.6", "17.7", new Upgrade17_7(), 12100,""),
		new UpgraderReg("17.7", "17.8", new Upgrade17_8(), 12100,""),
		new UpgraderReg("17.8", "17.9", new Upgrade17_9(), 12100,""),
		new UpgraderReg("17.9", "17.91", new Upgrade17_91(), 12100,""),
		new UpgraderReg("17.91", "18", new Upgrade18(), 12100,""),
		new UpgraderReg("18", "18.1", new Upgrade18_1(), 12100,""),
		new UpgraderReg("18.1", "18.2", new Upgrade18_2(), 12100,""),
		new UpgraderReg("18.2", "18.3", new Upgrade18_3(), 12100,""),
		new UpgraderReg("18.3", "18.4", new Upgrade18_4(), 12100,""),
		new UpgraderReg("18.4", "18.5", new Upgrade18_5(), 12100,""),
		new UpgraderReg("18.5", "18.6", new Upgrade18_6(), 12100,""),
		new UpgraderReg("18.6", "18.7", new Upgrade18_7(), 12100,""),
		new UpgraderReg("18.7", "18.8", new Upgrade18_8(), 12100,""),
		new UpgraderReg("18.8", "18.9", new Upgrade18_9(), 12100,""),
		new UpgraderReg("18.9", "18.91", new Upgrade18_91(), 12100,""),
		new UpgraderReg("18.91", "18.92", new Upgrade18_92(), 12100,""),
		new UpgraderReg("18.92", "18.93", new Upgrade18_93(), 12100,""),
		new UpgraderReg("18.93", "18.94", new Upgrade18_94(), 12100,""),
		new UpgraderReg("18.94", "18.95", new Upgrade18_95(), 12100,""),
		new UpgraderReg("18.95", "18.96", new Upgrade18_96(), 12100,""),
		new UpgraderReg("18.96", "18.97", new Upgrade18_97(), 12100,""),
		new UpgraderReg("18.97", "18.98", new Upgrade18_98(), 12100,""),
		new UpgraderReg("18.98", "19", new Upgrade19(), 12100,""),
		new UpgraderReg("19", "19.1", new Upgrade19_1(), 12100,""),
		new UpgraderReg("19.1", "19.2", new Upgrade19_2(), 12100,""),
		new UpgraderReg("19.2", "19.21", new Upgrade19_21(), 12100,""),
		new UpgraderReg("19.21", "19.22", new Upgrade19_22(), 12100,""),
		new UpgraderReg("19.22", "19.23", new Upgrade19_23(), 12100,""),
		new UpgraderReg("19.23", "19.24", new Upgrade19_24(), 12100,""),
		new UpgraderReg("19.24", "19.25", new Upgrade19_25(), 12100,""),
		new UpgraderReg("19.25", "19.26", new Upgrade19_26(), 12100,""),
		new UpgraderReg("19.26", "19.27", new Upgrade19_27(), 12100,""),
		new UpgraderReg("19.27", "19.28", new Upgrade19_28(), 12100,""),
		new UpgraderReg("19.28", "19.29", new Upgrade19_29(), 12100,""),
		new UpgraderReg("19.29", "19.3", new Upgrade19_3(), 12100,""),
		new UpgraderReg("19.3", "19.31", new Upgrade19_31(), 12100,""),
		new UpgraderReg("19.31", "19.4", new Upgrade19_4(), 12100,""),
		new UpgraderReg("19.4", "20", new Upgrade20(), 12100,""),
		new UpgraderReg("20", "20.1", new Upgrade20_1(), 12100,""),
		new UpgraderReg("20.1", "20.2", new Upgrade20_2(), 12100,""),
		new UpgraderReg("20.2", "20.3", new Upgrade20_3(), 12100,""),
		new UpgraderReg("20.3", "20.4", new Upgrade20_4(), 12100,""),
		new UpgraderReg("20.4", "20.5", new Upgrade20_5(), 12100,""),
		new UpgraderReg("20.5", "20.6", new Upgrade20_6(), 12100,""),
		new UpgraderReg("20.6", "20.7", new Upgrade20_7(), 12100,""),
		new UpgraderReg("20.7", "20.8", new Upgrade20_8(), 22279,""),
		new UpgraderReg("20.8", "20.9", new Upgrade20_9(), 22279,""),
		new UpgraderReg("20.9", "21", new Upgrade21(), 21393,""),
		new UpgraderReg("21", "21.1", new Upgrade21_1(), 23354,""),
		new UpgraderReg("21.1", "21.2", new Upgrade21_2(), 23354,""),
		new UpgraderReg("21.2", "21.3", new Upgrade21_3(), 24756,""),
		new UpgraderReg("21.3", "21.4", new Upgrade21_4(), 24756,""),
		new UpgraderReg("21.4", "21.5", new Upgrade21_5(), 24756,""),
		new UpgraderReg("21.5", "21.6", new Upgrade21_6(), 24756,""),
		new UpgraderReg("21.6", "21.7", new Upgrade21_7(), 28719,""),
		new UpgraderReg("21.7", "21.8", new Upgrade21_8(), 28719,""),
		new UpgraderReg("21.8", "21.9", new Upgrade21_9(), 29311,"")
	};

	/**
	 * Maps a target-version string to an extra upgrader; filled by initCustomUpgraders and looked
	 * up by AbstractUpgrade after each built-in step. It is static and never cleared here, so
	 * repeated init calls add to or overwrite earlier entries.
	 */
	protected static Map<String, ICustomUpgrader> customUpgraders = new HashMap<String, ICustomUpgrader>();


	/**
	 * Returns true when no work was needed, after a first-time init, or after a successful
	 * upgrade. Returns false once the failure dialog is shown; the dialog acts later on the user's
	 * choice, so at return the old version is still stored.
	 */
	public static boolean init(Context ctx) {

		if (initer == null) {
			initer = new Initializer(ctx);
		}

		// oldVer is the stored version and newVer the build's target; both come from initer, which
		// also persists every result.
		String oldVer = initer.getOldVersion();
		String newVer = initer.getNewVersion();

		// Equal versions mean nothing to do; a null oldVer skips this test and takes the
		// first-time branch below.
		if (oldVer != null && oldVer.equals(newVer)) {
			Log.e("Upgrader", "do not need upgrader");
		} else if (oldVer == null || oldVer.isEmpty()) {
			// 初始化客户端
			initer.init();
		} else {
			// 初始化客户自定义的升级器
			initCustomUpgraders(ctx);

			// Runs before any upgrade step, whether or not the steps later succeed.
			new AppOperationUtil(ctx).installToNet(null);
			// 升级
			int i, upgraderdIdx = -1;
			UpgraderReg upgraderdReg = null;
			// Scans the whole table without breaking, so if two entries shared a target the later
			// one would win.
			for (i = 0; i < regs.length; i++) {
				// Matches against the build's target version, not the stored one.
				if (regs[i].getNewVersion().equals(initer.getNewVersion())) {
					upgraderdIdx = i;
					upgraderdReg = regs[i];
					// Leaves the index one below the chosen entry, the step just before it; for
					// example, a target of "17.3" matches index 6 and yields 5.
					upgraderdIdx--;
				}
			}

			try {
				// Worked case: stored "17.1", target "17.3". regs[6] expects "17.2", so it first
				// runs UpgraderChain(5); regs[5] expects "17.1", matches, applies Upgrade17_2 and
				// saves "17.2". Back in regs[6] the version now matches, so Upgrade17_3 runs and
				// "17.3" is saved. When the match is regs[0] the chain is null, and only a stored
				// "13" can be upgraded.
				upgraderdReg.getUpgrader().upgrade(
						upgraderdReg.getUpdateForVersion(),
						upgraderdReg.getNewVersion(), initer,
						upgraderdIdx >= 0 ? new UpgraderChain(upgraderdIdx)
								: null);
				return true;
			} catch (CannotUpgradeException e) {
				// Reached when the stored version is below every entry's source or no chain was
				// given; the default prompt offers a data-clearing full init.
				SeuLogUtil.error(e);
				showDialog(ctx, null);
			} catch (Exception e) {
				// Any other failure lands here, including the RuntimeException for a version that
				// still mismatches after the earlier steps and the reflective errors rethrown by
				// getUpgrader.
				System.out.println("Update version is wrong : "
						+ initer.getNewVersion());
				CrashHandler.getInstance().saveLog(e);
				showDialog(ctx, "很抱歉升级过程发生了不可逆转的未知错误, 需要清理数据才能继续升级");
			}
			return false;
		}

		return true;
	}

	/**
	 * Reads a class name from the customUpgraderRegister string resource and, when it is
	 * non-empty, instantiates it reflectively. The class needs a public no-argument constructor
	 * and must implement ICustomUpgraderRegister, because the cast sits inside the try. Otherwise
	 * the error is logged and no custom upgraders are added.
	 */
	private static void initCustomUpgraders(Context ctx) {
		ICustomUpgraderRegister register = null;

		String upgraderReg = ctx.getString(R.string.customUpgraderRegister);
		if (!upgraderReg.isEmpty()) {
			try {
				Class<?> c = Class.forName(upgraderReg);
				register = (ICustomUpgraderRegister) c.newInstance();

			} catch (Exception e) {
				System.out.println("customUpgraderRegister配置不正确"
						+ upgraderReg);
				SeuLogUtil.error(e);
				return;
			}
		}

		// register stays null when the resource is empty, and the map is left as it was.
		if (register != null) {
			customUpgraders.putAll(register.getCustomUpgraders(ctx));
		}
	}


	/**
	 * A null message selects the default clear-data prompt; both buttons share one listener that
	 * tells them apart by which.
	 */
	private static void showDialog(Context ctx, String message){
		AlertDialog dlg = new AlertDialog.Builder(ctx).create();
		dlg.setTitle("提示");
		
		String str = "版本更新需要清理数据，是否继续？";
		if(message != null)
			str = message;
		
		DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog1, int which) {
				// -1 is the value of DialogInterface.BUTTON_POSITIVE. Anything else, here only the
				// negative button, just dismisses and leaves the old version stored, so the next
				// init attempts the upgrade again.
				if (which == -1) {
					
					// Runs doInit and then stores the new version, so the next start finds equal
					// versions and skips upgrading.
					initer.init();
					ToastUtil.show("升级完成，请重新打开客户端");
					// The process exits 3000 ms after the toast is requested; Handler() posts to
					// the looper of the thread that runs the click callback.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							System.exit(0);
						}
					}, 3000);

				} else {
					dialog1.dismiss();
				}
			}
		};
		
		dlg.setMessage(str);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
        
		dlg.show();
	}
}
