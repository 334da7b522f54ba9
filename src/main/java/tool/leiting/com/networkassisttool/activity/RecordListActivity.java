/*
 * Builds the list of saved report logs for this screen. It scans the log folder under
 * AppPaths.rootPath and turns each file name into an Id/time map, adding the file's modification
 * time. It sorts the maps and hands them to RecordListAdapter. Tapping a row opens
 * DetailedLogActivity with that row's Id, so mData must stay in the order the adapter shows.
 */
package tool.leiting.com.networkassisttool.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.adapter.RecordListAdapter;
import tool.leiting.com.networkassisttool.util.AppPaths;
import tool.leiting.com.networkassisttool.menu.ListViewForScrollView;

public class RecordListActivity extends Activity{

    /**
     * Filled once in initViews. The click handler indexes it by list position, which matches the
     * rows only because the adapter is built on this same list.
     */
    private List<HashMap<String, String>> mData ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.record_list_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_titlebar_no_button);
        initViews();
    }

    private void initViews() {
        ImageView mImgBack=(ImageView) this.findViewById(R.id.back_img);
        TextView mTitleText=(TextView) this.findViewById(R.id.title_text);
        ListViewForScrollView mListRecord=(ListViewForScrollView) this.findViewById(R.id.record_list);
        mTitleText.setText(this.getString(R.string.record_info));

        mData = loadRecords();
        mListRecord.setAdapter(new RecordListAdapter(this, mData));

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map key is "Id" but the extra put on the intent below is named "id".
                String recordId = mData.get(position).get("Id");

                Intent intent = new Intent();
                intent.putExtra("id", recordId);
                intent.setClass(RecordListActivity.this, DetailedLogActivity.class);
                startActivity(intent);
            }
        });
    }

    private List<HashMap<String, String>> loadRecords() {
        List<HashMap<String, String>> items = new ArrayList<>();
        // Both the root folder and its log subfolder are created if missing, so listFiles has a
        // directory to read; on a fresh install the list comes back empty.
        File rootFileDir = new File(AppPaths.rootPath);
        if(!rootFileDir.exists()){
            rootFileDir.mkdirs();
        }

        String filePath = AppPaths.rootPath+"log";
        File reportDir = new File(filePath);
        if(!reportDir.exists()){
            reportDir.mkdirs();
        }

        File reportFiles[] = reportDir.listFiles();
        // null when the folder could not be made or read: no records then.
        int len = reportFiles == null ? 0 : reportFiles.length;
        for (int i = 0; i < len; i++){
            String fileName = reportFiles[i].getName();
            // A name is split at its first underscore and its first dot, so a file named
            // abc_xyz.txt gives Id "abc" and time "xyz". saveReportLog in UploadInfoActivity
            // builds names as reportId_time.txt with a time pattern that has no dot, so the time
            // part comes back intact.
            int index = fileName.indexOf("_");
            String issueId = fileName.substring(0, index);
            // Stored as a string so it fits the String-valued map; the comparator parses it back
            // to long.
            long modifiedTime = reportFiles[i].lastModified();
            String date = fileName.substring(index+1,fileName.indexOf("."));

            HashMap<String, String> map = new HashMap<>();
            map.put("Id", issueId);
            map.put("time",date);
            map.put("modified", String.valueOf(modifiedTime));

            items.add(map);
        }

        // newest records first
        Collections.sort(items, new Comparator(){
            public int compare(Object o1, Object o2) {
                HashMap first = (HashMap)o1;
                HashMap second = (HashMap)o2;
                return compareRecords(first, second);
            }

            public int compareRecords(HashMap<String,String> first, HashMap<String,String> second) {
                // Returns 1 when the first map is older, which places it after the second. With
                // modified values 100 and 200, the 200 entry ends up first. Equal times return 0,
                // and Collections.sort is stable, so those keep their scan order.
                if(Long.valueOf(first.get("modified")) < Long.valueOf(second.get("modified"))){
                    return 1;
                }else if(Long.valueOf(first.get("modified")).equals(Long.valueOf(second.get("modified")))){
                    return 0;
                }else{
                    return -1;
                }
            }
        });

        return items;
    }
}
