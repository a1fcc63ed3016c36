// Stand-in for the list-adapter library's adapter (not served).
package c.d.a.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2<T, VH extends b_2> extends RecyclerView.Adapter<VH> {

    private final int layoutResId;
    private final List<T> data = new ArrayList<>();

    public a_2(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /** Binds one item to its row. */
    protected abstract void a(VH holder, T item, int position);

    public List<T> getData() {
        return data;
    }

    public void addData(T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    public void addData(int index, T item) {
        data.add(index, item);
        notifyItemInserted(index);
    }

    public void remove(int index) {
        data.remove(index);
        notifyItemRemoved(index);
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return (VH) new b_2(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        a(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
