/*
 * Trace view that receives trace result text and a signal once tracing ends.
 */
package tool.leiting.com.networkassisttool.contract;

import tool.leiting.com.networkassisttool.base.BaseView;

public interface TraceContract {
    interface TraceView extends BaseView {
        void showTraceResult(String result);

        void onTraceFinished();
    }

}
