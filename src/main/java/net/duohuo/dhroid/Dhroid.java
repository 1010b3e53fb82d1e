/*
 * Sets up app-wide services once at startup. It hands the Application to the Ioc container and
 * binds SimpleValueFix as the ValueFix used by list adapters. It then configures the global
 * Universal Image Loader and finally fetches DhDB from the shared container and opens the local
 * database.
 */
package net.duohuo.dhroid;

import android.app.Application;

import com.torvavio.wuliu.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.duohuo.dhroid.adapter.SimpleValueFix;
import net.duohuo.dhroid.adapter.ValueFix;
import net.duohuo.dhroid.db.DhDB;
import net.duohuo.dhroid.ioc.Instance;
import net.duohuo.dhroid.ioc.Ioc;
import net.duohuo.dhroid.ioc.IocContainer;

public class Dhroid {

  public static void init(Application app) {
    Ioc.initApplication(app);
    // Bound in singleton scope, so each lookup of ValueFix, such as the ones in NetAdapter's
    // constructors, gets the same SimpleValueFix.
    Ioc.bind(SimpleValueFix.class).to(ValueFix.class).scope(Instance.InstanceScope.SCOPE_SINGLETON);
    // The launcher_pre drawable appears while loading, on failure and for empty URIs.
    DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.launcher_pre)
      .showImageOnFail(R.drawable.launcher_pre).showImageOnLoading(R.drawable.launcher_pre)
      .cacheInMemory(true).cacheOnDisk(true).build();
    // Three loader threads below normal priority, a 1,500,000-byte memory cache holding one size
    // per image, and disk cache files named by an MD5 hash of the image URI.
    ImageLoaderConfiguration imageconfig =
      new ImageLoaderConfiguration.Builder(app.getApplicationContext()).threadPoolSize(3)
        .threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(1500000).denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
    ImageLoader.getInstance().init(imageconfig);

    // 添加数据库
    DhDB db = IocContainer.getShare().get(DhDB.class);
    // The database version comes from DhConst.
    db.init("dhdbname.db", DhConst.DATABASE_VERSION);

  }
}
