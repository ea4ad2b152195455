/*
 * Requests QR code data with no extra parameters through the web-token URL. parse copies data.data
 * and data.color into qrData and qrColor, which stay null when the response or the data object is
 * missing.
 */
package app.moments2;

import app.config.ApiUrls;
import app.download.ApiResponse;

import com.alvotor.json.JsonBuilder;

public class QrCodeRequest extends ApiResponse {
    public QrCodeRequest() {
        String url = "method=customer.getCustQRCodeData";
        setTag(ApiUrls.getWebTokenUrl() + url);
    }

    public String qrData;
    public String qrColor;

    @Override
    public void parse() {
        super.parse();
        if (json == null) return;
        JsonBuilder qr = json.optObject("data");
        if (qr != null) {
            qrData = qr.optString("data");
            qrColor = qr.optString("color");
        }
    }
}
