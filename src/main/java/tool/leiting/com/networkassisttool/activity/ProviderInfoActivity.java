/*
 * Shows a single list of provider details built by InfoListBuilder and bound through a
 * SimpleAdapter; the title bar's back arrow and the action bar's up button both close the screen.
 * onCreate must call initViews before loadProviderInfo, because loadProviderInfo uses the view
 * fields that initViews fills. The list is built synchronously on the main thread, with no loading
 * indicator.
 */
package tool.leiting.com.networkassisttool.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.utils.InfoListBuilder;

public class ProviderInfoActivity extends Activity {
    /**
     * View references filled by initViews; they stay null until it runs.
     */
    private ListView provider_list;
    private ImageView backImg;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 引入标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.provider_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);

        initViews();
        loadProviderInfo();
    }

    public void initViews() {
        provider_list = (ListView) findViewById(R.id.provider_list);
        backImg = (ImageView) findViewById(R.id.back_img);
        title = (TextView) findViewById(R.id.title_text);
    }

    /**
     * getProviderList returns rows of maps whose "title" and "value" entries fill the key and
     * value text views of each list item.
     */
    public void loadProviderInfo() {
        List<HashMap<String ,String>> items;
        InfoListBuilder providerInfo = new InfoListBuilder(getApplicationContext());
        items = providerInfo.getProviderList();
        title.setText(getString(R.string.provider_info));
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.list_info_item_layout, new String[] {"title", "value"}, new int[] {R.id.text_key, R.id.text_value});
        provider_list.setAdapter(adapter);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes the screen the same way the back arrow does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
