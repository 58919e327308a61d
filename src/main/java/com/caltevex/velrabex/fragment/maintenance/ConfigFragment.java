/*
 * Shows the device configuration as read-only text, taken from AppConfigHandler each time initData
 * or refresh runs. initData returns at once if there is no device config. Otherwise it fills the
 * views through helper methods. displaySettleInfo runs before displayFillLevelConfig, because it
 * both shows the currency and returns the symbol used in the price line. The third-party server
 * section is shown or hidden only when that part of the config is present.
 */
package com.caltevex.velrabex.fragment.maintenance;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.entity.PrintTicketConfigEntity;
import com.caltevex.velrabex.handler.AppConfigHandler;

import java.util.List;

import caltevex.velrabex.base.BaseFragment;
import caltevex.velrabex.base.entity.DevConfigEntity;

public class ConfigFragment extends BaseFragment {

    @BindView(R.id.tvServerNo)
    TextView tvServerNo;

    @BindView(R.id.tvFillLevelRight)
    TextView tvFillLevelRight;
    @BindView(R.id.tvFillLevelLimit)
    TextView tvFillLevelLimit;
    @BindView(R.id.tvSensorInstalledHeight)
    TextView tvSensorInstalledHeight;
    @BindView(R.id.tvSensor2InstalledHeight)
    TextView tvSensor2InstalledHeight;
    @BindView(R.id.tvBinHeight)
    TextView tvBinHeight;
    @BindView(R.id.tvBin2Height)
    TextView tvBin2Height;
    @BindView(R.id.tvBoxNo1)
    TextView tvBoxNo1;
    @BindView(R.id.tvBoxNo2)
    TextView tvBoxNo2;
    @BindView(R.id.tvPriceInfo)
    TextView tvPriceInfo;
    @BindView(R.id.tvReturnStyle)
    TextView tvReturnStyle;
    @BindView(R.id.tvCurrency)
    TextView tvCurrency;
    @BindView(R.id.tvLanS)
    TextView tvLanS;
    @BindView(R.id.tvLoginStyle)
    TextView tvLoginStyle;
    @BindView(R.id.tvHttpServerAddressTitle)
    TextView tvHttpServerAddressTitle;
    @BindView(R.id.clThrHttpServiceAddress)
    ConstraintLayout clThrHttpServiceAddress;
    @BindView(R.id.clThrApiSet)
    ConstraintLayout clThrApiSet;
    @BindView(R.id.tvApiSet)
    TextView tvApiSet;
    @BindView(R.id.tvHttpAddress)
    TextView tvHttpAddress;
    @BindView(R.id.tvTimeZone)
    TextView tvTimeZone;


    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_config;
    }

    /**
     * Nothing is set up here. All view content is filled in initData.
     */
    @Override
    protected void initView(final View view) {

    }

    @Override
    protected void initData() {
        final DevConfigEntity devConfigEntity = AppConfigHandler.getInstance().getDevConfigEntity();

        // With no device config, every view keeps its layout default or the values from the last
        // successful load.
        if (devConfigEntity == null) return;

        tvServerNo.setText(devConfigEntity.getVersion());

        // Must run before displayFillLevelConfig, which needs the returned currency symbol.
        String currencySymbol = displaySettleInfo();
        displayFillLevelConfig(currencySymbol, devConfigEntity);

        tvLanS.setText(AppConfigHandler.getInstance().getLanSConfig());

        displayLoginStyle(devConfigEntity);

        // If the third-party block is null, the two third-party sections keep their previous
        // visibility.
        if (devConfigEntity.getThirdPartyApiServer() != null) {
            displayThrServiceConfigINfo(devConfigEntity.getThirdPartyApiServer());
        }

        tvTimeZone.setText(devConfigEntity.getTimeZone());
    }

    private void displayLoginStyle(DevConfigEntity devConfigEntity) {

        if (devConfigEntity.getAppFunction() == null) return;

        // appFunction is a comma-separated list of feature tokens. Unknown tokens are ignored, and
        // labels follow the token order.
        String[] apiFun = devConfigEntity.getAppFunction().split(",");
        StringBuilder builder = new StringBuilder();
        for (String api : apiFun) {
            if ("phoneLogin".equals(api)) {
                builder.append(getString(R.string.phonelogin));
            } else if ("publicAccount".equals(api)) {
                builder.append(getString(R.string.publicaccount));
            } else if ("backScan".equals(api)) {
                builder.append(getString(R.string.backscan));
            }
        }
        // The last character of the joined labels is cut off. For example, labels "A," and "B,"
        // give "A,B". If no token is recognised, the view is cleared.
        tvLoginStyle.setText(builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "");
    }

    private void displayFillLevelConfig(String currencySymbol, DevConfigEntity devConfigEntity) {
        List<DevConfigEntity.DeviceBoxType> deviceBoxType = devConfigEntity.getDeviceBoxType();

        // An empty box-type list leaves every fill-level, height and price view unchanged.
        if (deviceBoxType.size() > 0) {

            StringBuilder stringBuilder = new StringBuilder();

            // The stored heights are multiplied by 10 and shown as millimetres after intValue
            // truncates them. For example, 45.7 becomes "450mm".
            tvSensorInstalledHeight.setText(deviceBoxType.get(0).getProbeHeight().intValue() * 10 + "mm");

            tvBinHeight.setText(deviceBoxType.get(0).getBoxHeight().intValue() * 10 + "mm");

            tvFillLevelLimit.setText(deviceBoxType.get(0).getFillValue() + "%");

            tvBoxNo1.setText(deviceBoxType.get(0).getTypeList().get(0).getName());

            // The price is in hundredths and is divided by 100 and shown with two decimals, so 250
            // becomes "2.50". The decimal separator follows the default locale.
            String price = String.format("%.2f", (deviceBoxType.get(0).getTypeList().get(0).getPrice().intValue() / 100.00));

            // The first entry looks like "Name: $ 2.50 ", and its trailing space separates it from
            // a second box's entry.
            stringBuilder.append(deviceBoxType.get(0).getTypeList().get(0).getName());
            stringBuilder.append(": ");
            stringBuilder.append(currencySymbol);
            stringBuilder.append(" ");
            stringBuilder.append(price);
            stringBuilder.append(" ");

            // Second-box views and the second price are filled only when a second box type exists
            // and has at least one type.
            if (deviceBoxType.size() > 1) {
                tvSensor2InstalledHeight.setText(deviceBoxType.get(1).getProbeHeight().intValue() * 10 + "mm");

                tvBin2Height.setText(deviceBoxType.get(1).getBoxHeight().intValue() * 10 + "mm");

                tvFillLevelRight.setText(deviceBoxType.get(1).getFillValue() + "%");

                if (!deviceBoxType.get(1).getTypeList().isEmpty()) {
                    tvBoxNo2.setText(deviceBoxType.get(1).getTypeList().get(0).getName());

                    String price2 = String.format("%.2f", (deviceBoxType.get(1).getTypeList().get(0).getPrice().intValue() / 100.00));

                    stringBuilder.append(deviceBoxType.get(1).getTypeList().get(0).getName());
                    stringBuilder.append(": ");
                    stringBuilder.append(currencySymbol);
                    stringBuilder.append(" ");
                    stringBuilder.append(price2);
                }
            }

            tvPriceInfo.setText(stringBuilder.toString());
        }

    }

    private String displaySettleInfo() {
        // Both defaults stay in place when there is no print-ticket config.
        String type = "Points";

        String currencySymbol = "$";

        PrintTicketConfigEntity printTicketConfigEntity = AppConfigHandler.getInstance().getPrintTicketConfigEntity();
        if (printTicketConfigEntity != null) {

            // The currency symbol is replaced only if the print-ticket config exists and the whole
            // device-config chain down to the currency is non-null.
            if (AppConfigHandler.getInstance().getDevConfigEntity() != null
                    && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol() != null
                    && AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency() != null) {
                currencySymbol = AppConfigHandler.getInstance().getDevConfigEntity().getCurrencySymbol().getCurrency();
            }

            // DSR "y" with Points "y" gives "DSR,Points", and DSR "y" alone gives "DSR". Every
            // other case ends as "Points", since the else branch only sets the default again.
            if ("y".equals(printTicketConfigEntity.getDSR())) {
                if ("y".equals(printTicketConfigEntity.getPoints())) {
                    type = "DSR,Points";
                } else {
                    type = "DSR";
                }
            } else {
                if ("y".equals(printTicketConfigEntity.getPoints())) {
                    type = "Points";
                }
            }
        }

        tvReturnStyle.setText(type);

        tvCurrency.setText(currencySymbol);

        return currencySymbol;
    }

    private void displayThrServiceConfigINfo(DevConfigEntity.ThirdPartyApiServer thirdPartyApiServer) {

        // Only the exact status "y" shows the two third-party sections. Any other value, including
        // null, hides them.
        if ("y".equals(thirdPartyApiServer.getThirdServerStatus())) {
            clThrHttpServiceAddress.setVisibility(View.VISIBLE);

            clThrApiSet.setVisibility(View.VISIBLE);

            String result;

            if ("y".equals(thirdPartyApiServer.getTomrobotsServerStatus())) {
                result = getString(R.string.send_data_to_tom);
            } else {
                result = getString(R.string.not_send_data_to_tom);
            }

            tvApiSet.setText(result);

            // The connection-method string itself is used as the title of the address row.
            String connection = thirdPartyApiServer.getServerConnectionMethod();
            tvHttpServerAddressTitle.setText(connection);

            tvHttpAddress.setText(thirdPartyApiServer.getServerDomain());
        } else {
            clThrHttpServiceAddress.setVisibility(View.GONE);

            clThrApiSet.setVisibility(View.GONE);
        }

    }

    /**
     * Re-reads the configuration and rewrites the views. Views not reached because of an early
     * return keep their old text.
     */
    public void refresh() {
        initData();
    }

}
