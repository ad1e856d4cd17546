package pl.draterel.store_logger.adapters;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBDevice;
import unnamed.BleServer;

/**
 * Adapter dla listy urządzeń BLE znajdujących się w pobliżu
 */
public class NearbyDevicesAdapter extends BaseAdapter {
    // Dataset - lista znalezionych urządzeń BLE
    public ArrayList<LBDevice> dataset;
    // Listener - do obsługi zdarzeń związanych z urządzeniami
    private DeviceListener deviceListener;

    /**
     * Konstruktor adaptera
     * @param dataset - lista urządzeń BLE do wyświetlenia
     * @param deviceListener - listener do obsługi akcji na urządzeniach
     */
    public NearbyDevicesAdapter(ArrayList<LBDevice> dataset, DeviceListener deviceListener) {
        // The list is held by reference, so changes made to it by the caller show up after
        // notifyDataSetChanged without a new adapter.
        this.dataset = dataset;
        this.deviceListener = deviceListener;
    }

    /** Zwraca liczbę znalezionych urządzeń BLE */
    @Override
    public int getCount() {
        return dataset.size();
    }

    /** Zwraca obiekt LBDevice dla pozycji position */
    @Override
    public LBDevice getItem(int position) {
        return dataset.get(position);
    }

    /** Zwraca ID elementu (zawsze 0) */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so stable ids cannot be used to tell rows apart.
        return 0;
    }

    /**
     * Formatuje nazwę urządzenia, usuwając sufiks po ostatnim "_" dla typu LB-518
     * @param isTrackerDevice - czy urządzenie jest typu LB-518
     * @param longDeviceName - pełna nazwa urządzenia
     * @return sformatowaną nazwę urządzenia
     */
    private String getDeviceName(boolean isTrackerDevice, String longDeviceName) {
        if (isTrackerDevice) {
            try {
                // With no "_" in the name lastIndexOf gives -1 and substring throws, so the catch
                // returns the full name; a null name also lands there.
                return longDeviceName.substring(0, longDeviceName.lastIndexOf("_"));
            } catch (Exception e) {
                return longDeviceName;
            }
        } else {
            return longDeviceName;
        }
    }

    /**
     * Tworzy lub aktualizuje widok dla pojedynczego elementu listy urządzeń BLE
     * @param position - pozycja w liście
     * @param convertView - istniejący widok do ponownego użycia (jeśli dostępny)
     * @param parent - grupa widoków nadrzędna
     * @return zaktualizowany widok dla pozycji position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Jeśli widok nie istnieje, inicjalizuj nowy z layoutu item_device2
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device2, parent, false);
            
            holder = new ViewHolder();
            // The name text goes into the field called textViewDeviceSN and the MAC/RSSI text into
            // textViewDeviceAddress, so the layout id names do not match the field names.
            holder.textViewDeviceSN = (TextView) convertView.findViewById(R.id.textViewDeviceName);
            holder.textViewDeviceAddress = (TextView) convertView.findViewById(R.id.textViewDeviceSN);
            holder.buttonRemoveAdd = (Button) convertView.findViewById(R.id.buttonRemoveDevice);
            holder.buttonRemoveFromList = (Button) convertView.findViewById(R.id.buttonRemoveFromList);
            // This row view never shows the remove-from-list button, so onRemoveAction is never
            // fired from this adapter.
            holder.buttonRemoveFromList.setVisibility(View.GONE);
            holder.buttonRemoveAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obsługa kliknięcia przycisku "Dodaj do moich urządzeń"
                    if (deviceListener != null) {
                        // The device comes from the button tag set on every bind, so a recycled
                        // row acts on the device it shows now, not the one it was first made for.
                        LBDevice clickedDevice = (LBDevice)v.getTag();
                        deviceListener.onDeviceAction(clickedDevice);
                    }
                }
            });
            
            // The label is set only once, when the row is created, because it never changes for
            // this list.
            holder.buttonRemoveAdd.setText(R.string.add_to_my_devices);
            
            convertView.setTag(holder);
        }
        else {
            // A recycled view always carries a ViewHolder, because one is stored on it when it is
            // inflated.
            holder = (ViewHolder)convertView.getTag();
        }

        // Pobierz urządzenie dla bieżącej pozycji
        LBDevice device = getItem(position);
        // Sprawdź, czy urządzenie jest już monitorowane (Android 4.3+, API >= 18)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            device.selected = BleServer.isDeviceRegistered(convertView.getContext(), device.deviceId);
        
        // Wyświetl nazwę i SN urządzenia, oznaczając jako monitorowane, jeśli device.selected == true
        String selectedText = device.selected ? " - " + convertView.getContext().getString(R.string.monitoring) : "";
        // Only a name whose typeName is exactly "LB-518" is shortened, for example "ABC_123" shows
        // as "ABC".
        holder.textViewDeviceSN.setText(getDeviceName(TextUtils.equals(device.typeName, "LB-518"), device.name) + "\nSN: " + device.deviceId + selectedText);
        holder.textViewDeviceAddress.setText("MAC: " + device.macAddresss + "\nRSSI: " + device.rssi + " dBm");
        holder.buttonRemoveAdd.setTag(device);
        
        // Jeśli urządzenie nie jest monitorowane, pokaż przycisk "Dodaj do moich urządzeń"
        if (!device.selected) {
            // Visibility is set on both paths because recycled rows keep the state from their last
            // device.
            holder.buttonRemoveAdd.setVisibility(View.VISIBLE);
        }
        else {
            holder.buttonRemoveAdd.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    /**
     * Klasa wewnętrzna do przechowywania odniesień do widoków elementu listy
     */
    static class ViewHolder {
        TextView textViewDeviceSN;
        TextView textViewDeviceAddress;
        Button buttonRemoveAdd;
        Button buttonRemoveFromList;
    }

    /** Interfejs do obsługi akcji na urządzeniach BLE */
    public interface DeviceListener {
        /** Wywoływane, gdy kliknięto przycisk "Dodaj do moich urządzeń" */
        void onDeviceAction(LBDevice device);
        /** Akcja usunięcia urządzenia z listy */
        void onRemoveAction(LBDevice device);
    }
}
