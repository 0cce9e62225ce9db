package ru.vellanix.core.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Single;

import ru.vellanix.core.util.ArraysCompat;
import ru.vellanix.core.util.Assertions;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * Вспомогательный класс для запроса runtime permissions.
 */
public final class PermissionsHelper {
    private static final String TAG = PermissionsHelper.class.getSimpleName();
    /**
     * Fixed tag lets later calls find the fragment already added to the activity instead of adding
     * another.
     */
    private static final String HELPER_FRAGMENT_TAG = TAG + "." + PermissionsHelperFragment.class.getSimpleName();

    private PermissionsHelper() {
        // Static utility; instantiation always throws.
        throw new Impossibru();
    }

    @MainThread
    private static PermissionsHelperFragment getHelperFragment(@NonNull FragmentActivity activity) {
        Assertions.throwIfNull(activity);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(HELPER_FRAGMENT_TAG);
        // The fragment is created once per activity and reused by tag.
        if (fragment == null) {
            fragment = new PermissionsHelperFragment();
            // commitAllowingStateLoss lets this run after onSaveInstanceState; the fragment is
            // retained, so the lost state is not needed.
            manager.beginTransaction().add(fragment, HELPER_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        return (PermissionsHelperFragment) fragment;
    }

    /**
     * Возвращает true, если все перечисленные permission'ы разрешены.
     *
     * Вычисление происходит на основании массива permissions и не вызывает
     * каких-либо сайд-эффектов.
     *
     * @param permissions    массив permissions
     * @param permissionName пермишены, которые проверяем
     * @return true, если все перечисленные permission'ы разрешены
     */
    public static boolean isGranted(@Nullable Permission[] permissions, @NonNull String... permissionName) {
        // Every requested name must have a granted entry; with no names the result is true, with a
        // null or empty array and at least one name it is false.
        for (String currentName : permissionName) {
            final Permission foundPermission = ArraysCompat.search(permissions,
                    permission -> currentName.equals(permission.getName()) && permission.isGranted());
            if (foundPermission == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Возвращает true, если permission разрешен. Вычисления происходят
     * непосредственно при вызове метода.
     *
     * @param context    контекст
     * @param permission пермишен, который проверяем
     * @return true, если permission разрешен
     */
    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        Assertions.throwIfNull(context, permission);
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Builds an all-granted answer in input order, used where no runtime request is made.
     */
    private static Permission[] makeGrantedPermissions(@NonNull String[] permissionNameArray) {
        Assertions.throwIfNull(permissionNameArray);
        final int size = permissionNameArray.length;
        final Permission[] permissionArray = new Permission[size];
        for (int i = 0; i < size; i++) {
            permissionArray[i] = new Permission(permissionNameArray[i], true);
        }
        return permissionArray;
    }

    /**
     * Запрашивает разрешения.
     *
     * Если после запуска приложение выходит на фон или теряет фокус, запросы
     * становятся недоступны до тех пор, пока пользователь не вернется на
     * экран (до момента вызова
     * {@link PermissionsHelperFragment#onResume()}),
     * поэтому этот метод проверяет, в каком состоянии находится активити на
     * момент вызова. Если активити не на экране, то пользователю не показываем
     * запросы, а ставим в очередь.
     *
     * @param activity       вспомогательная Активити.
     * @param permissionName пермишены.
     * @return Single, возвращающая пермишены, для которых был произведен
     * запрос. Если разрешение для какого-то пермишена было выдано,
     * {@link Permission#isGranted()} этого пермишена будет иметь значение
     * true. Если ранее разрешение для пермишена уже было выдано, запроса
     * на показ диалога не произойдет и значение
     * {@link Permission#isGranted()} будет иметь значение true. В случае,
     * если выданы не все разрешения, то {@link Permission#isGranted()} одного
     * или нескольких пермишенов будут иметь значение false.
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static Single<Permission[]> requestPermissions(@NonNull FragmentActivity activity, @NonNull String... permissionName) {
        Assertions.throwIfNull(activity, permissionName);
        // Below API 23 permissions are granted at install time, so no dialog is shown and every
        // name is reported granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Single.just(makeGrantedPermissions(permissionName));
        } else {
            // Work is delegated to the retained helper fragment, which queues the request if the
            // activity is not resumed.
            return getHelperFragment(activity).requestPermissions(permissionName);
        }
    }

    /**
     * Возвращает true, если нужно показать диалоговое окно с пояснением
     * необходимости в этом разрешении, иначе false.
     *
     * Пока пользователь не нажмет кнопку согласия/отказа либо жест "Не
     * показывать больше", метод будет возвращать true. При вызове диалога
     * необходимо предревратить закрытие запрос на разрешение.
     * Для API < 23 возвращает false.
     *
     * @param activity    активити
     * @param permission  пермишен к которому нужно показать информацию
     * @return true, если нужно показать диалоговое окно с пояснением
     */
    @MainThread
    public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission) {
        Assertions.throwIfNull(activity, permission);
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

}
