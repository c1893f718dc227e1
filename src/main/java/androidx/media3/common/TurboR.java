/*
 * Serves two unrelated deferred calls, with kind fixed by the constructor used. The
 * SimpleBasePlayer constructor sets kind 0, and get then forwards the player, state, list and
 * index to SimpleBasePlayer.H. The DashDownloader constructor sets kind 1, and get forwards the
 * downloader, data source, index and representation to DashDownloader.b. The slots first, second
 * and third hold different types for each kind.
 */
package androidx.media3.common;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.dash.offline.DashDownloader;

import com.google.common.base.Supplier;

import java.util.List;

public final class TurboR implements Supplier {
    public final Object first;
    public final Object second;
    public final int index;
    public final Object third;
    public final int kind;

   public TurboR(SimpleBasePlayer player, SimpleBasePlayer.State state, List items, int index) {
      this.kind = 0;
      this.first = player;
      this.second = state;
      this.third = items;
      this.index = index;
   }

   @Override
   public final Object get() {
      switch(kind) {
         case 0:
            return SimpleBasePlayer.H((SimpleBasePlayer)first, (SimpleBasePlayer.State)second, (List)third, index);
         // Both constructors set kind to 0 or 1, so this branch runs only for kind 1.
         default:
            DashDownloader downloader = (DashDownloader)first;
            DataSource dataSource = (DataSource)second;
            Representation representation = (Representation)third;
            return DashDownloader.b(downloader, dataSource, index, representation);
      }
   }

    public TurboR(DashDownloader downloader, DataSource dataSource, int index, Representation representation) {
    this.kind = 1;
    this.first = downloader;
    this.second = dataSource;
    this.index = index;
    this.third = representation;
 }
}
