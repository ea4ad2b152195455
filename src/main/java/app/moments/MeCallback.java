/*
 * Declares three callbacks for an implementer: going back, launching an Intent, and a bound
 * RecyclerView holder.
 */
package app.moments;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

public interface MeCallback {
    void onBack();

    void launchIntent(Intent intent);

    void onHolderBound(RecyclerView.ViewHolder holder);
}
