package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBTrack;

/**
 * Adapter dla listy raportów/tras, obsługuje usuwanie i tworzenie raportów
 */
public class TrackListAdapter<T> extends BaseAdapter {
    // Dataset - lista elementów (np. DataSeries lub LBTrack)
    public ArrayList<T> items;
    // Listener - do obsługi zdarzeń usuwania/tworzenia raportów
    private ItemActionListener listener;
    // Flaga - czy adapter pracuje w trybie usuwania raportów
    private boolean delete = false;
    // Lista wybranych raportów
    public ArrayList<T> selectedReports = new ArrayList<>();
    // Format daty
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");  // Local date in user's timezone
    // Opcjonalnie - trasa (LBTrack), wyznacza zakres czasu przy liczeniu danych
    private LBTrack track;

    /**
     * Konstruktor adaptera raportów
     * @param dataset - lista elementów (np. raportów DataSeries lub tras LBTrack)
     * @param delete - czy adapter pracuje w trybie usuwania
     * @param track - opcjonalna trasa, wyznacza zakres czasu przy liczeniu danych
     * @param listener - listener do obsługi akcji na raportach
     */
    public TrackListAdapter(ArrayList<T> dataset, boolean delete, LBTrack track, ItemActionListener listener) {
        // The list is kept by reference, not copied, so the caller's changes show after
        // notifyDataSetChanged.
        this.items = dataset;
        // The delete mode is fixed for the adapter's life, since nothing here changes it later.
        this.delete = delete;
        this.track = track;
        // The listener may be null; button clicks are then ignored.
        this.listener = listener;
    }

    /** Zwraca liczbę elementów w adapterze */
    @Override
    public int getCount() {
        // Unlike getItem, this does not check for a null dataset and throws if it is null.
        return items.size();
    }

    /** Zwraca element na pozycji position lub null, jeśli dataset == null */
    @Override
    public T getItem(int position) {
        if (items == null)
            return null;

        // Without the null check above, a null dataset would throw here.
        return items.get(position);
    }

    /** Zwraca ID elementu (zawsze 0) */
    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Tworzy lub aktualizuje widok dla pojedynczego elementu listy raportów/tras, ustawiając nazwę, ID, datę, przyciski usuwania/tworzenia
     * @param position - pozycja w liście
     * @param convertView - istniejący widok do ponownego użycia (jeśli dostępny)
     * @param parent - grupa widoków nadrzędna
     * @return zaktualizowany widok dla pozycji position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Jeśli widok nie istnieje, inicjalizuj nowy z layoutu item_report
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself; an AdapterView throws if
            // a child is attached this way.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report, parent, false);
            holder = new ViewHolder();

            // These ids must exist in item_report and have the cast types, or the row fails on
            // first inflation.
            holder.textViewReportName = (TextView) convertView.findViewById(R.id.textViewReportName);
            holder.textViewReportName2 = (TextView) convertView.findViewById(R.id.textViewReportName2);
            holder.textViewReportDetail = (TextView) convertView.findViewById(R.id.textViewReportDetail);
            holder.buttonRemoveReport = (ImageButton) convertView.findViewById(R.id.buttonRemoveReport);
            holder.buttonCreateReport = (ImageButton) convertView.findViewById(R.id.buttonCreateReport);
            // The click handler takes the item from the view tag, which is set again on every
            // bind.
            holder.buttonCreateReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obsługa kliknięcia przycisku "Utwórz raport"
                    if (listener != null)
                        listener.onCreateReport(v.getTag());
                }
            });
            holder.buttonRemoveReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Obsługa kliknięcia przycisku "Usuń raport"
                    if (listener != null)
                        listener.onRemoveRequest(v.getTag());
                }
            });

            // The row's tag holds the holder, while each button's tag holds the bound item. The
            // cast on reuse relies on this split.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Pobierz element dla bieżącej pozycji
        T t = getItem(position);
        
        // Jeśli element jest raportem (DataSeries)
        if (t.getClass() == DataSeries.class) {
            // Ustaw nazwę i ID raportu
            holder.textViewReportName.setText(((DataSeries)t).name);
            // Reports show their name and device id; the detail line below is always hidden for
            // them.
            holder.textViewReportName2.setText("ID: " + ((DataSeries) t).deviceId);
            
            // Both branches hide the detail text, so for reports it is always hidden whatever
            // deviceTypeName holds.
            if (!((DataSeries)t).deviceTypeName.contains("533")) {
                // Jeśli urządzenie nie jest typu 533, ukryj szczegóły
                holder.textViewReportDetail.setVisibility(View.GONE);
            }
            else {
                // Jeśli typ 533, również ukryj szczegóły
                holder.textViewReportDetail.setVisibility(View.GONE);
            }
        }
        else {
            // Jeśli element jest trasą (LBTrack)
            holder.textViewReportName.setText(((LBTrack)t).userCarId + " / " + ((LBTrack)t).userTrackId);
            // Anything that is not exactly an DataSeries is cast to LBTrack, so a dataset of any
            // other type throws ClassCastException here.
            holder.textViewReportName2.setText("Id: " + ((LBTrack)t).id);
            
            // Jeśli trasa jest trwająca (timestampStart == timestampEnd), ukryj przycisk usuwania i ustaw szczegóły "w trakcie"
            if (((LBTrack)t).timestampStart == ((LBTrack)t).timestampEnd) {
                // An unfinished track cannot be removed. INVISIBLE keeps the button's space so the
                // row layout does not shift.
                holder.buttonRemoveReport.setVisibility(View.INVISIBLE);
                // Timestamps are in seconds, so they are multiplied by 1000 for Date; for example
                // 1420070400 becomes 1420070400000 ms.
                holder.textViewReportDetail.setText(convertView.getContext().getString(R.string.from) + ": " + sdf.format(new Date(((LBTrack)t).timestampStart * 1000L)) + "\n" + convertView.getContext().getString(R.string.to) + ": " + convertView.getContext().getString(R.string.in_progress).toLowerCase());
            }
            else {
                // W przeciwnym razie pokaż przycisk usuwania i ustaw daty od/do
                holder.buttonRemoveReport.setVisibility(View.VISIBLE);
                holder.textViewReportDetail.setText(convertView.getContext().getString(R.string.from) + ": " + sdf.format(new Date(((LBTrack)t).timestampStart * 1000L)) + "\n" + convertView.getContext().getString(R.string.to) + ": " + sdf.format(new Date(((LBTrack)t).timestampEnd * 1000L)));
            }

            // Ukryj przycisk tworzenia raportu dla tras
            android.view.ViewGroup.LayoutParams params = holder.buttonCreateReport.getLayoutParams();
            // A width of 0 together with INVISIBLE frees the button's space in the row, which
            // INVISIBLE alone would not do.
            params.width = 0;
            // The zero width stays in the shared LayoutParams for as long as the row view is
            // reused.
            holder.buttonCreateReport.setLayoutParams(params);
            holder.buttonCreateReport.setVisibility(View.INVISIBLE);
        }
        
        // Ustaw tag dla przycisków, aby przekazać obiekt do akcji (usuwanie/tworzenie)
        holder.buttonRemoveReport.setTag(t);
        holder.buttonCreateReport.setTag(t);
        
        // Jeśli nie jesteśmy w trybie usuwania, ukryj przycisk usuwania
        if (!delete) {
            // This runs after the track branch, so it overrides the VISIBLE set there when not in
            // delete mode.
            holder.buttonRemoveReport.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Pobiera rozmiar danych dla raportu lub trasy (liczba rekordów w bazie DataDB)
     * @param context - kontekst aplikacji
     * @param report - raport, dla którego pobierane są dane
     * @return liczba rekordów danych
     */
    private int getDataCount(Context context, DataSeries report) {
        int count;
        
        StoreDatabase helper = new StoreDatabase(context);
        // Jeśli istnieje trasa, filtruj dane na podstawie czasu
        if (this.track != null) {
            // For a track still running, track.timestamp is used as the end of the range, because
            // timestampEnd still equals timestampStart.
            count = helper.loadSamplesWithGaps(report.deviceId, 1, 0, this.track.timestampStart, (this.track.timestampStart == this.track.timestampEnd ? this.track.timestamp : this.track.timestampEnd)).size();
        }
        else {
            count = helper.countSamples(report.name, 0, 1);
        }
        // The helper is closed on every call, since a new one is opened for each count.
        helper.close();

        return count;
    }

    /**
     * Klasa wewnętrzna do przechowywania odniesień do widoków elementu listy
     */
    static class ViewHolder {
        /**
         * Lookups are done once per inflated row and then reused on every bind.
         */
        TextView textViewReportName;
        TextView textViewReportName2;
        TextView textViewReportDetail;
        ImageButton buttonRemoveReport;
        ImageButton buttonCreateReport;
    }

    /**
     * Interfejs do obsługi akcji na raportach/trasach
     */
    public interface ItemActionListener <T> {
        /** Wywoływane, gdy kliknięto przycisk "Usuń raport" */
        void onRemoveRequest(T report);
        /** Wywoływane, gdy kliknięto przycisk "Utwórz raport" */
        void onCreateReport(T report);
    }
}
