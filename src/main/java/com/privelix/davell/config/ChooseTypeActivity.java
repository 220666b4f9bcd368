/*
 * Shows a grid of device models and lets the user pick one. initUI builds one TypeBean per entry
 * of two parallel arrays, using the array index as the bean's type, and hands the list to
 * TypeAdapter for display. The click listener reads the same list, so a grid position maps
 * straight to its bean. Every tap shows the model name in a toast, and only the first model moves
 * on to ConfigTipOneActivity.
 */
package com.privelix.davell.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privelix.davell.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseTypeActivity extends AppCompatActivity
{
    /**
     * TypeNmaes and TypeDrawables are read with the same index in initUI, so they must keep the
     * same length and order; a name without a matching drawable would throw
     * ArrayIndexOutOfBoundsException in the loop.
     */
    private String []  TypeNmaes = {"DV313","DV323","DV223","DV326","DV327","DV625","DV365"};
    private int []  TypeDrawables = {R.drawable.type_dv313,R.drawable.type_dv313,R.drawable.type_dv313,R.drawable.type_dv326,R.drawable.type_dv313,R.drawable.type_dv313,R.drawable.dv365};
    private RelativeLayout mfinish;
    private GridView mGridView;
    private TypeAdapter mTypeAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_type);
        initUI();
    }

    private void initUI()
    {
        // The finish area works as a back button and only closes this screen.
        mfinish=(RelativeLayout) findViewById(R.id.finish);
        mfinish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mGridView = (GridView) findViewById(R.id.grid_view);
        List<TypeBean> typeBeanList=new ArrayList<TypeBean>();
        for(int i = 0;i<TypeNmaes.length;i++)
        {
            TypeBean bean = new TypeBean();
            bean.setName(TypeNmaes[i]);
            bean.setDrawable(TypeDrawables[i]);
            // The type is just the position in the arrays, e.g. DV326 gets 3 and DV365 gets 6.
            bean.setType(i);
            typeBeanList.add(bean);
        }
        mTypeAdapter = new TypeAdapter(this,typeBeanList);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                Toast.makeText(ChooseTypeActivity.this, typeBeanList.get(position).getName(), Toast.LENGTH_SHORT).show();
                Intent intent =new Intent();
                // Position 0 is DV313; taps on any other model show the toast and stay on this
                // screen.
                if (position==0)
                {
                    intent.setClass(ChooseTypeActivity.this,ConfigTipOneActivity.class);
                    ChooseTypeActivity.this.startActivity(intent);
                }
            }
        });
        mGridView.setAdapter(mTypeAdapter);
    }
    /**
     * Displays the list it is given without copying it, and returns 0 for every item id.
     */
    public  class  TypeAdapter extends BaseAdapter
    {
        class  ViewHolder
        {
            ImageView image;
            TextView text;
        }
        LayoutInflater  layoutInflater;
        List<TypeBean> typeBeanList;
        public TypeAdapter(Context context,List<TypeBean> typeBeanList)
        {
            this.typeBeanList = typeBeanList;
            this.layoutInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount()
        {
            return typeBeanList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return typeBeanList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            // A null convertView means a new row: it is inflated and its holder is stored in the
            // tag. A recycled row reads the holder back, so findViewById runs only once per row.
            if(view ==null)
            {
                view = layoutInflater.inflate(R.layout.province_grid_view_item_layout,null);
                viewHolder=new ViewHolder();
                viewHolder.image = (ImageView) view.findViewById(R.id.iamge);
                viewHolder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) view.getTag();
            }
            TypeBean bean = typeBeanList.get(i);
            // A null bean leaves a recycled row showing the image and text it had before.
            if(bean !=null)
            {
                viewHolder.image.setImageResource(bean.getDrawable());
                viewHolder.text.setText(bean.getName());
            }
            return view;
        }
    }
}
