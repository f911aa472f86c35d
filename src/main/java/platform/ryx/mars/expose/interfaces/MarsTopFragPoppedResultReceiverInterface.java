/*
 * Callback through which a popped front fragment hands a request code and a Bundle of result
 * values back to its caller.
 */
package platform.ryx.mars.expose.interfaces;

import android.os.Bundle;

//===  =============================================================================================
//===   用于在前端 Fragment 弹出的时候，其返回值能够传递给调用者。
//===  =============================================================================================
public interface MarsTopFragPoppedResultReceiverInterface
{
	abstract void onReceiveResult(int requestCode, Bundle rtnValue);
}
