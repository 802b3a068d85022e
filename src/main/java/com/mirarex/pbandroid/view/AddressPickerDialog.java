/*
 * The three indices are the only selection state, and getProvince and getCity resolve them against
 * the Country tree on every call. A click sets its list's index, resets the lower ones to 0 and
 * calls refresh. refresh repoints the city and county adapters at the children of the new
 * selection and moves the highlights. The constructor turns the given names into starting indices
 * before onCreate builds the adapters from them.
 */
package com.mirarex.pbandroid.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.domain.AddressListItem;
import com.mirarex.pbandroid.domain.City;
import com.mirarex.pbandroid.domain.Country;
import com.mirarex.pbandroid.domain.County;
import com.mirarex.pbandroid.domain.Province;
import com.mirarex.pbandroid.util.DialogListener;

import java.util.List;

/**
 * 省、市、区县三级地区选择对话框，确定时把所选的编码和名称交给 DialogListener
 */
public class AddressPickerDialog extends Dialog {

	private DialogListener listener;
	private Country country;
	/**
	 * Each index must stay in range of its current list: provinces, the chosen province's cities,
	 * and that city's counties.
	 */
	private int provinceIndex = 0;
	private int cityIndex = 0;
	private int countyIndex = 0;
	private AddressAdapter provinceAdapter;
	private AddressAdapter cityAdapter;
	private AddressAdapter countyAdapter;

	public AddressPickerDialog(Context context, DialogListener listener, String province, String city,
			String county, Country country) {
		super(context, R.style.AddressPickerDialog);
		this.listener = listener;
		this.country = country;
		// 从已选的地区开始
		provinceIndex = indexOf(country.getProvinces(), province);
		cityIndex = indexOf(getProvince().getCities(), city);
		countyIndex = indexOf(getCity().getCounties(), county);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_address_picker);

		ListView lvProvince = (ListView) findViewById(R.id.provice);
		ListView lvCity = (ListView) findViewById(R.id.city);
		ListView lvCounty = (ListView) findViewById(R.id.area);

		provinceAdapter = new AddressAdapter(country.getProvinces());
		// selected only paints the highlight, while setSelection scrolls the list so the starting
		// entry is in view.
		provinceAdapter.selected = provinceIndex;
		lvProvince.setAdapter(provinceAdapter);
		lvProvince.setSelection(provinceIndex);
		cityAdapter = new AddressAdapter(getProvince().getCities());
		cityAdapter.selected = cityIndex;
		lvCity.setAdapter(cityAdapter);
		lvCity.setSelection(cityIndex);
		countyAdapter = new AddressAdapter(getCity().getCounties());
		countyAdapter.selected = countyIndex;
		lvCounty.setAdapter(countyAdapter);
		lvCounty.setSelection(countyIndex);

		lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				provinceIndex = position;
				// A new province may have fewer cities, so the lower indices go back to 0 before
				// refresh reads them.
				cityIndex = 0;
				countyIndex = 0;
				refresh();
			}
		});
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cityIndex = position;
				countyIndex = 0;
				refresh();
			}
		});
		lvCounty.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				countyIndex = position;
				refresh();
			}
		});

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Province province = getProvince();
				City city = getCity();
				// The county is resolved here from the current city and countyIndex, the same way
				// refresh chose the county list.
				County county = city.getCounties().get(countyIndex);
				dismiss();
				listener.setAddress(province.getCode(), province.getName(), city.getCode(), city.getName(),
						county.getCode(), county.getName());
			}
		});
	}

	private Province getProvince() {
		return country.getProvinces().get(provinceIndex);
	}

	private City getCity() {
		return getProvince().getCities().get(cityIndex);
	}

	/**
	 * All three adapters are updated on every click, including the clicked list, so its highlight
	 * moves. The province list keeps its items, while the city and county adapters get new item
	 * lists.
	 */
	private void refresh() {
		provinceAdapter.selected = provinceIndex;
		provinceAdapter.notifyDataSetChanged();
		cityAdapter.items = getProvince().getCities();
		cityAdapter.selected = cityIndex;
		cityAdapter.notifyDataSetChanged();
		countyAdapter.items = getCity().getCounties();
		countyAdapter.selected = countyIndex;
		countyAdapter.notifyDataSetChanged();
	}

	// 名称未设置或找不到时从第一项开始
	private static int indexOf(List<? extends AddressListItem> items, String name) {
		for (int i = 0; i < items.size(); i++) {
			// Names are compared with equals, so a null name matches nothing and gives 0. With
			// duplicate names the first one wins.
			if (items.get(i).getName().equals(name))
				return i;
		}
		return 0;
	}

	/**
	 * One adapter class serves all three lists, and refresh swaps its items and selected fields in
	 * place before notifying.
	 */
	private class AddressAdapter extends BaseAdapter {
		List<? extends AddressListItem> items;
		/**
		 * Position of the one row painted with the highlight colour.
		 */
		int selected;

		AddressAdapter(List<? extends AddressListItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) convertView;
			if (tv == null)
				tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.address_text_view, parent, false);
			tv.setText(items.get(position).getName());
			// Every row sets its background either way, because a recycled view may still carry
			// the highlight from another position.
			if (position == selected)
				tv.setBackgroundColor(getContext().getResources().getColor(R.color.addresspickselect));
			else
				tv.setBackgroundColor(Color.TRANSPARENT);
			return tv;
		}
	}
}
