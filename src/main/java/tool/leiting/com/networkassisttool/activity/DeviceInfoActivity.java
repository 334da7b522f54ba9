/*
 * Shows the device's basic and storage information, but only after READ_PHONE_STATE is granted.
 * onCreate sets the custom title and back button, then asks for the permission through
 * RxPermissions. Only a grant leads to loadDeviceInfo, which builds both lists with
 * InfoListBuilder and binds them. A denial that still allows a rationale closes the screen. Any
 * other denial shows a toast and leaves both lists empty.
 */
package tool.leiting.com.networkassisttool.activity;

import io.reactivex.functions.Consumer;

import android.Manifest;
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

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.util.InfoListBuilder;
import tool.leiting.com.networkassisttool.util.ToastUtils;

/**
 * 本类用于显示移动终端的基本信息
 */
public class DeviceInfoActivity extends Activity
{
    private ImageView backImage;
    private TextView titleText;

    private ListView basicListView;
    private ListView storageListView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, and its layout set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.device_info_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar_no_button);

        //init
        initViews();

        //request permission
        requestPhonePermission();
    }

    /**
     * 请求所需权限
     */
    private void requestPhonePermission()
    {
        // requestEach emits one Permission result for each requested permission, here just
        // READ_PHONE_STATE, and the consumer branches on it.
        RxPermissions requester = new RxPermissions(this);
        //request read phone state permission
        requester.requestEach( Manifest.permission.READ_PHONE_STATE ).subscribe(new Consumer<Permission>()
        {
            @Override
            public void accept( Permission permission ) throws Exception
            {
                if( permission.granted)
                {
                    //have read phone state permission, load device info
                    loadDeviceInfo();
                }
                else if( permission.shouldShowRequestPermissionRationale )
                {
                    // Rationale flag set means the user denied but may be asked again, and the
                    // screen simply closes without data.
                    finish();
                }
                else
                {
                    // Denied with no rationale flag, for example after the user chose not to be
                    // asked again. The activity stays open with empty lists and only hints that
                    // the permission must be enabled.
                    ToastUtils.show(DeviceInfoActivity.this,getString(R.string.open_permission_tip));
                }
            }
        } );
    }

    /**
     * 初始化界面需要用到的元素
     */
    public void initViews()
    {
        basicListView = (ListView) findViewById(R.id.basic_list);
        storageListView = (ListView)findViewById(R.id.storage_list);
        backImage = (ImageView) findViewById(R.id.back_img);
        titleText = (TextView)findViewById(R.id.title_text);

        titleText.setText(getString(R.string.device_info));

        backImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }


    /**
     * 通过基本信息生成显示列表
     */
    public void loadDeviceInfo()
    {
        // Built with the application context. The row maps use "title" and "value" keys, which the
        // adapters below map to text_key and text_value.
        InfoListBuilder builder = new InfoListBuilder(getApplicationContext());

        List<HashMap<String,String>> basicInfoItems = builder.buildBasicItems();
        List<HashMap<String,String>> storageInfoList = builder.buildStorageItems();

        //设置列表适配器
        SimpleAdapter basicListAdapter = new SimpleAdapter(this, basicInfoItems,
            R.layout.list_info_item_layout, new String[]{"title", "value"}, new int[]{R.id.text_key, R.id.text_value});
        basicListView.setAdapter(basicListAdapter);

        SimpleAdapter storageListAdapter = new SimpleAdapter(this,storageInfoList,R.layout.list_info_item_layout,
            new String[]{"title","value"},new int[]{R.id.text_key,R.id.text_value});
        storageListView.setAdapter(storageListAdapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    /**
     * The home action closes the page and reports the item as handled. Any other item is passed to
     * the default handler, whose result is returned.
     */
    public boolean onOptionsItemSelected( MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                //退出该页面
                finish();
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
