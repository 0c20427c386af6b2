package stw.bachataradio21;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import Fragments.Fragment_Popular;
import Fragments.Fragment_Recent;
import Fragments.Fragment_genre;
import Fragments.Fragment_podcast;
import app.bean.CurrentPlayListBean;
import app.radioservice.BassService;

import com.codec.radio.R;

import java.util.ArrayList;

/**
 * The start: a toolbar, four tabs (Popular, Recent, Genre, Podcast) over one list at a time, and
 * a now-playing panel for the station that BassService plays.
 */
public class HomeActivityNew extends AppCompatActivity {

    Button[] tabs;
    LinearLayout layout_now_playing;
    TextView tv_now_playing;
    SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar(findViewById(R.id.toolbar));

        layout_now_playing = findViewById(R.id.layout_now_playing);
        tv_now_playing = findViewById(R.id.tv_now_playing);
        seekBar = findViewById(R.id.seek_bar);
        tabs = new Button[]{findViewById(R.id.tab_popular), findViewById(R.id.tab_recent),
                findViewById(R.id.tab_genre), findViewById(R.id.tab_podcast)};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectTab(index);
                }
            });
        }
        if (savedInstanceState == null) {
            SelectTab(0);
        }
    }

    /**
     * Shows a new screen of the tab; a screen opened above the last one (a genre's stations) is
     * dropped.
     */
    void SelectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        Fragment fragment;
        switch (index) {
            case 1:
                fragment = new Fragment_Recent();
                break;
            case 2:
                fragment = new Fragment_genre();
                break;
            case 3:
                fragment = new Fragment_podcast();
                break;
            default:
                fragment = new Fragment_Popular();
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Shows the given screen in place of the tab's list; back returns to it.
     */
    public void CreateFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Plays the station at that index of the list and shows its title.
     */
    public void SetList(ArrayList<CurrentPlayListBean> list, int index) {
        CurrentPlayListBean bean = list.get(index);
        Intent intent = new Intent(this, BassService.class);
        intent.putExtra(BassService.EXTRA_LINK, bean.getLink());
        startService(intent);
        tv_now_playing.setText(bean.getTitle());
    }

    public void SetRecordVisible(boolean visible) {
        layout_now_playing.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void ShowSeekBar(boolean visible) {
        seekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
