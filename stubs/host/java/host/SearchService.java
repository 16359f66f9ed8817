// Stand-in for the phone's search service (android.app.SearchManager): getSearchableInfo reads
// the activity's "android.app.searchable" meta-data from the manifest, as the system does. Every
// Robolectric run uses it (src/test/resources/robolectric.properties).
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(SearchManager.class)
public class SearchService {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An unknown activity makes this throw NameNotFoundException, where SearchManager answers
        // null.
        ActivityInfo info = app.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", from(Context.class, app),
                from(XmlPullParser.class, info.loadXmlMetaData(app.getPackageManager(), "android.app.searchable")),
                from(ComponentName.class, name));
    }
}
