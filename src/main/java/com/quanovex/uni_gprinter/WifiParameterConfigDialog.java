package com.quanovex.uni_gprinter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the printer's IP address and port; OK sends message 9 with the Bundle strings "Ip" and
 * "Port" to the handler.
 */
public class WifiParameterConfigDialog extends Dialog {
    static final int CONNECT_IP = 9;
    private final Handler mHandler;

    public WifiParameterConfigDialog(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wifi_title);
        setContentView(R.layout.dialog_wifi_parameter_config);
        final EditText ip = findViewById(R.id.ip_address);
        final EditText port = findViewById(R.id.port_number);
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strIp = ip.getText().toString().trim();
                String strPort = port.getText().toString().trim();
                if (TextUtils.isEmpty(strIp) || TextUtils.isEmpty(strPort)) {
                    Utils.toast(getContext(), getContext().getString(R.string.wifi_params_empty));
                    return;
                }
                Message message = mHandler.obtainMessage(CONNECT_IP);
                Bundle bundle = new Bundle();
                bundle.putString("Ip", strIp);
                bundle.putString("Port", strPort);
                message.setData(bundle);
                message.sendToTarget();
                dismiss();
            }
        });
    }
}
