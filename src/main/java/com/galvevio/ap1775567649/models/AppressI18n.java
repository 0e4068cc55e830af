/*
 * Looks up user-facing text for network errors, biometric sign-in, QR-code web sign-in and a
 * file-source picker, in whichever language the app is currently using. A single static table maps
 * short language codes to key-to-text maps and is only read after class initialization. Callers
 * use get with a key. get asks getCurrentLanguage for a code, which prefers a stored preference
 * and otherwise the device locale. The code is normalised by languageBase and canonicaliseLangCode
 * before lookup. Lookup falls back to the English table for an unknown language or a missing key,
 * and finally returns the key itself, so get always returns some text for a non-null key.
 */
package com.galvevio.ap1775567649.models;

import android.app.Activity;
import android.content.Context;

import com.galvevio.ap1775567649.controllers.AppressAppController;

import java.util.HashMap;
import java.util.Locale;

/**
 * All lookup goes through static members and the shared table, so every caller sees the same
 * language choice at the moment of its call. Nothing is cached between calls: a change to the
 * stored preference or to the device locale shows up on the next get.
 */
public class AppressI18n {

    /**
     * Outer keys are lower-case base language codes, the same form that getCurrentLanguage
     * returns, so a new table only becomes reachable if its key matches that normalised form (for
     * example "pt", not "pt-BR"). Inner keys are the message identifiers callers pass to get. The
     * double-brace syntax builds anonymous HashMap subclasses filled during static initialization.
     * No code in this class writes to either level afterwards, so the plain HashMap is only read
     * at runtime.
     */
    private static final HashMap<String, HashMap<String, String>> LOCALIZED_MAP = new HashMap<String, HashMap<String, String>>() {{
        // The English table is the fallback at both levels in get: it is used when the current
        // language has no table, and again when that language's table lacks a key. A key missing
        // here as well is shown to the user as the raw key string.
        put("en", new HashMap<String, String>() {{
            put("NO_INTERNET", "No Internet Connection");
            put("NETWORK_ERROR", "Network Error");
            // Text is returned exactly as stored, with no case change or formatting by this class.
            // The upper-case button label is written that way in each table, and a new language
            // must spell it out in the form it should appear.
            put("TRY_AGAIN", "TRY AGAIN");
            // Biometric (Face ID / Touch ID / fingerprint)
            put("BIOMETRIC_PROMPT_TITLE", "Sign in");
            // Every table keeps the Face ID and Touch ID names in their original form inside the
            // translated sentence. Only the words around them change from language to language.
            put("BIOMETRIC_PROMPT_SUBTITLE", "Unlock with Face ID or Touch ID");
            put("BIOMETRIC_FALLBACK", "Use password");
            put("BIOMETRIC_OFFER_TITLE", "Enable faster sign-in?");
            put("BIOMETRIC_OFFER_BODY", "Use Face ID or Touch ID next time instead of typing your password.");
            put("BIOMETRIC_OFFER_YES", "Enable");
            put("BIOMETRIC_OFFER_NO", "Not now");
            // ALERT_OK sits among the biometric entries but is a plain key like the others. Any
            // caller can look it up, since nothing in the lookup groups keys by feature.
            put("ALERT_OK", "OK");
            // QR login
            put("QR_SCAN_TITLE", "Scan QR code");
            put("QR_SCANNER_PROMPT", "Point at the QR shown on the website");
            put("QR_SCANNER_CANCEL", "Cancel");
            put("QR_CAMERA_DENIED_TITLE", "Camera permission needed");
            put("QR_CAMERA_DENIED_BODY", "Open Settings \u2192 Camera to allow scanning.");
            put("QR_OPEN_SETTINGS", "Open Settings");
            put("QR_SCANNER_ERROR_TITLE", "Scanner error");
            put("QR_CAMERA_UNAVAILABLE", "Camera unavailable on this device.");
            put("QR_OUTPUT_FAILED", "Failed to attach scanner output.");
            put("QR_UNSUPPORTED_TITLE", "Unsupported QR code");
            put("QR_UNSUPPORTED_BODY", "This QR doesn't contain a supported payload.");
            put("QR_WRONG_SITE_TITLE", "Wrong website");
            put("QR_WRONG_SITE_BODY", "This QR is for a different site.");
            put("QR_CONFIRM_TITLE", "Sign in to website?");
            // Values are looked up by exact, case-sensitive key, so a caller must use the key
            // spelling shown here. A near miss such as "qr_confirm_body" finds no entry in any
            // table and comes back as the key itself.
            put("QR_CONFIRM_BODY", "Only approve if you just scanned this code yourself.");
            put("QR_CONFIRM_YES", "Sign in");
            put("QR_CONFIRM_NO", "Cancel");
            put("QR_APPROVED_TOAST", "Sign-in approved on web.");
            put("QR_FAILED_TITLE", "Sign-in failed");
            put("QR_FAILED_BODY", "Try again.");
            put("QR_FAILED_TOAST", "Sign-in failed. Try again.");
            // Native file picker
            put("FILE_PICKER_TITLE", "Choose source");
            put("FILE_PICKER_CAMERA", "Camera");
            put("FILE_PICKER_GALLERY", "Gallery");
            put("FILE_PICKER_FILE", "File");
        }});
        // A stored preference such as "vi-VN" or "vi_VN" reaches this table because languageBase
        // cuts the code at the first separator, leaving "vi".
        put("vi", new HashMap<String, String>() {{
            put("NO_INTERNET", "Không Có Kết Nối Internet");
            put("NETWORK_ERROR", "Lỗi Kết Nối Mạng");
            put("TRY_AGAIN", "THỬ LẠI");
            put("BIOMETRIC_PROMPT_TITLE", "Đăng nhập");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Mở khoá bằng Face ID hoặc Touch ID");
            put("BIOMETRIC_FALLBACK", "Dùng mật khẩu");
            put("BIOMETRIC_OFFER_TITLE", "Bật đăng nhập nhanh?");
            put("BIOMETRIC_OFFER_BODY", "Lần sau dùng Face ID hoặc Touch ID thay vì gõ mật khẩu.");
            put("BIOMETRIC_OFFER_YES", "Bật");
            put("BIOMETRIC_OFFER_NO", "Để sau");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Quét mã QR");
            put("QR_SCANNER_PROMPT", "Hướng camera vào mã QR trên trang web");
            put("QR_SCANNER_CANCEL", "Huỷ");
            put("QR_CAMERA_DENIED_TITLE", "Cần quyền truy cập camera");
            put("QR_CAMERA_DENIED_BODY", "Mở Cài đặt → Camera để cho phép quét.");
            put("QR_OPEN_SETTINGS", "Mở Cài đặt");
            put("QR_SCANNER_ERROR_TITLE", "Lỗi máy quét");
            put("QR_CAMERA_UNAVAILABLE", "Thiết bị này không có camera khả dụng.");
            put("QR_OUTPUT_FAILED", "Không thể khởi động máy quét.");
            put("QR_UNSUPPORTED_TITLE", "Mã QR không hỗ trợ");
            put("QR_UNSUPPORTED_BODY", "Mã QR này không chứa nội dung hợp lệ.");
            put("QR_WRONG_SITE_TITLE", "Sai website");
            put("QR_WRONG_SITE_BODY", "Mã QR này dành cho website khác.");
            put("QR_CONFIRM_TITLE", "Đăng nhập vào website?");
            put("QR_CONFIRM_BODY", "Chỉ xác nhận nếu bạn vừa tự quét mã này.");
            put("QR_CONFIRM_YES", "Đăng nhập");
            put("QR_CONFIRM_NO", "Huỷ");
            put("QR_APPROVED_TOAST", "Đã xác nhận đăng nhập trên web.");
            put("QR_FAILED_TITLE", "Đăng nhập thất bại");
            put("QR_FAILED_BODY", "Vui lòng thử lại.");
            put("QR_FAILED_TOAST", "Đăng nhập thất bại. Vui lòng thử lại.");
            put("FILE_PICKER_TITLE", "Chọn nguồn");
            put("FILE_PICKER_CAMERA", "Máy ảnh");
            put("FILE_PICKER_GALLERY", "Thư viện");
            put("FILE_PICKER_FILE", "Tệp");
        }});
        // Regional French codes such as "fr-CA" or "fr_CH" share this single table, since only the
        // part before the first '_' or '-' is used as the language code.
        put("fr", new HashMap<String, String>() {{
            put("NO_INTERNET", "Pas de Connexion Internet");
            put("NETWORK_ERROR", "Erreur Réseau");
            put("TRY_AGAIN", "RÉESSAYER");
            put("BIOMETRIC_PROMPT_TITLE", "Connexion");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Déverrouiller avec Face ID ou Touch ID");
            put("BIOMETRIC_FALLBACK", "Utiliser le mot de passe");
            put("BIOMETRIC_OFFER_TITLE", "Activer la connexion rapide ?");
            put("BIOMETRIC_OFFER_BODY", "Utilisez Face ID ou Touch ID la prochaine fois au lieu de saisir votre mot de passe.");
            put("BIOMETRIC_OFFER_YES", "Activer");
            put("BIOMETRIC_OFFER_NO", "Plus tard");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Scanner le QR code");
            put("QR_SCANNER_PROMPT", "Visez le QR affiché sur le site web");
            put("QR_SCANNER_CANCEL", "Annuler");
            put("QR_CAMERA_DENIED_TITLE", "Autorisation caméra requise");
            put("QR_CAMERA_DENIED_BODY", "Ouvrez Réglages → Caméra pour autoriser la numérisation.");
            put("QR_OPEN_SETTINGS", "Ouvrir les Réglages");
            put("QR_SCANNER_ERROR_TITLE", "Erreur du scanner");
            put("QR_CAMERA_UNAVAILABLE", "Caméra indisponible sur cet appareil.");
            put("QR_OUTPUT_FAILED", "Échec de l'initialisation du scanner.");
            put("QR_UNSUPPORTED_TITLE", "Code QR non pris en charge");
            put("QR_UNSUPPORTED_BODY", "Ce QR ne contient pas de contenu pris en charge.");
            put("QR_WRONG_SITE_TITLE", "Mauvais site");
            put("QR_WRONG_SITE_BODY", "Ce QR est destiné à un autre site.");
            put("QR_CONFIRM_TITLE", "Se connecter au site ?");
            put("QR_CONFIRM_BODY", "N'approuvez que si vous venez de scanner ce code vous-même.");
            put("QR_CONFIRM_YES", "Se connecter");
            put("QR_CONFIRM_NO", "Annuler");
            put("QR_APPROVED_TOAST", "Connexion approuvée sur le web.");
            put("QR_FAILED_TITLE", "Échec de la connexion");
            put("QR_FAILED_BODY", "Réessayez.");
            put("QR_FAILED_TOAST", "Échec de la connexion. Réessayez.");
            put("FILE_PICKER_TITLE", "Choisir une source");
            put("FILE_PICKER_CAMERA", "Appareil photo");
            put("FILE_PICKER_GALLERY", "Galerie");
            put("FILE_PICKER_FILE", "Fichier");
        }});
        // Any "es-..." preference maps here, for example "es-MX" becomes "es". There is no
        // separate table per region.
        put("es", new HashMap<String, String>() {{
            put("NO_INTERNET", "Sin Conexión a Internet");
            put("NETWORK_ERROR", "Error de Red");
            put("TRY_AGAIN", "INTENTAR DE NUEVO");
            put("BIOMETRIC_PROMPT_TITLE", "Iniciar sesión");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Desbloquear con Face ID o Touch ID");
            put("BIOMETRIC_FALLBACK", "Usar contraseña");
            put("BIOMETRIC_OFFER_TITLE", "¿Activar inicio rápido?");
            put("BIOMETRIC_OFFER_BODY", "La próxima vez usa Face ID o Touch ID en lugar de escribir tu contraseña.");
            put("BIOMETRIC_OFFER_YES", "Activar");
            put("BIOMETRIC_OFFER_NO", "Ahora no");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Escanear código QR");
            put("QR_SCANNER_PROMPT", "Apunta al QR mostrado en el sitio web");
            put("QR_SCANNER_CANCEL", "Cancelar");
            put("QR_CAMERA_DENIED_TITLE", "Se necesita permiso de cámara");
            put("QR_CAMERA_DENIED_BODY", "Abre Ajustes → Cámara para permitir el escaneo.");
            put("QR_OPEN_SETTINGS", "Abrir Ajustes");
            put("QR_SCANNER_ERROR_TITLE", "Error del escáner");
            put("QR_CAMERA_UNAVAILABLE", "Cámara no disponible en este dispositivo.");
            put("QR_OUTPUT_FAILED", "Error al iniciar el escáner.");
            put("QR_UNSUPPORTED_TITLE", "Código QR no compatible");
            put("QR_UNSUPPORTED_BODY", "Este QR no contiene contenido compatible.");
            put("QR_WRONG_SITE_TITLE", "Sitio web incorrecto");
            put("QR_WRONG_SITE_BODY", "Este QR es para otro sitio.");
            put("QR_CONFIRM_TITLE", "¿Iniciar sesión en el sitio?");
            put("QR_CONFIRM_BODY", "Solo aprueba si acabas de escanear este código tú mismo.");
            put("QR_CONFIRM_YES", "Iniciar sesión");
            put("QR_CONFIRM_NO", "Cancelar");
            put("QR_APPROVED_TOAST", "Inicio de sesión aprobado en la web.");
            put("QR_FAILED_TITLE", "Error al iniciar sesión");
            put("QR_FAILED_BODY", "Inténtalo de nuevo.");
            put("QR_FAILED_TOAST", "Error al iniciar sesión. Inténtalo de nuevo.");
            put("FILE_PICKER_TITLE", "Elegir origen");
            put("FILE_PICKER_CAMERA", "Cámara");
            put("FILE_PICKER_GALLERY", "Galería");
            put("FILE_PICKER_FILE", "Archivo");
        }});
        // "de-AT" and "de-CH" both reduce to "de" and read this table. A maintainer who wants
        // regional wording would also need to change languageBase, which always discards the
        // region.
        put("de", new HashMap<String, String>() {{
            put("NO_INTERNET", "Keine Internetverbindung");
            put("NETWORK_ERROR", "Netzwerkfehler");
            put("TRY_AGAIN", "ERNEUT VERSUCHEN");
            put("BIOMETRIC_PROMPT_TITLE", "Anmelden");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Mit Face ID oder Touch ID entsperren");
            put("BIOMETRIC_FALLBACK", "Passwort verwenden");
            put("BIOMETRIC_OFFER_TITLE", "Schnelle Anmeldung aktivieren?");
            put("BIOMETRIC_OFFER_BODY", "Verwenden Sie beim nächsten Mal Face ID oder Touch ID anstelle Ihres Passworts.");
            put("BIOMETRIC_OFFER_YES", "Aktivieren");
            put("BIOMETRIC_OFFER_NO", "Später");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "QR-Code scannen");
            put("QR_SCANNER_PROMPT", "Auf den auf der Website angezeigten QR-Code richten");
            put("QR_SCANNER_CANCEL", "Abbrechen");
            put("QR_CAMERA_DENIED_TITLE", "Kameraberechtigung erforderlich");
            put("QR_CAMERA_DENIED_BODY", "Öffnen Sie Einstellungen → Kamera, um das Scannen zu erlauben.");
            put("QR_OPEN_SETTINGS", "Einstellungen öffnen");
            put("QR_SCANNER_ERROR_TITLE", "Scannerfehler");
            put("QR_CAMERA_UNAVAILABLE", "Kamera auf diesem Gerät nicht verfügbar.");
            put("QR_OUTPUT_FAILED", "Scanner konnte nicht gestartet werden.");
            put("QR_UNSUPPORTED_TITLE", "QR-Code nicht unterstützt");
            put("QR_UNSUPPORTED_BODY", "Dieser QR-Code enthält keine unterstützten Daten.");
            put("QR_WRONG_SITE_TITLE", "Falsche Website");
            put("QR_WRONG_SITE_BODY", "Dieser QR-Code gehört zu einer anderen Website.");
            put("QR_CONFIRM_TITLE", "Bei Website anmelden?");
            put("QR_CONFIRM_BODY", "Nur bestätigen, wenn Sie diesen Code selbst gerade gescannt haben.");
            put("QR_CONFIRM_YES", "Anmelden");
            put("QR_CONFIRM_NO", "Abbrechen");
            put("QR_APPROVED_TOAST", "Anmeldung im Web bestätigt.");
            put("QR_FAILED_TITLE", "Anmeldung fehlgeschlagen");
            put("QR_FAILED_BODY", "Erneut versuchen.");
            put("QR_FAILED_TOAST", "Anmeldung fehlgeschlagen. Erneut versuchen.");
            put("FILE_PICKER_TITLE", "Quelle wählen");
            put("FILE_PICKER_CAMERA", "Kamera");
            put("FILE_PICKER_GALLERY", "Galerie");
            put("FILE_PICKER_FILE", "Datei");
        }});
        // Every Chinese variant lands on this one table. "zh-Hant", "zh_TW" and "zh-CN" all reduce
        // to "zh" in languageBase, and a device locale already reports just "zh" through
        // getLanguage.
        put("zh", new HashMap<String, String>() {{
            put("NO_INTERNET", "无网络连接");
            put("NETWORK_ERROR", "网络错误");
            put("TRY_AGAIN", "重试");
            put("BIOMETRIC_PROMPT_TITLE", "登录");
            put("BIOMETRIC_PROMPT_SUBTITLE", "使用 Face ID 或 Touch ID 解锁");
            put("BIOMETRIC_FALLBACK", "使用密码");
            put("BIOMETRIC_OFFER_TITLE", "启用快捷登录?");
            put("BIOMETRIC_OFFER_BODY", "下次使用 Face ID 或 Touch ID,无需输入密码。");
            put("BIOMETRIC_OFFER_YES", "启用");
            put("BIOMETRIC_OFFER_NO", "以后");
            put("ALERT_OK", "确定");
            put("QR_SCAN_TITLE", "扫描二维码");
            put("QR_SCANNER_PROMPT", "对准网站上显示的二维码");
            put("QR_SCANNER_CANCEL", "取消");
            put("QR_CAMERA_DENIED_TITLE", "需要相机权限");
            put("QR_CAMERA_DENIED_BODY", "打开 设置 → 相机 以允许扫描。");
            put("QR_OPEN_SETTINGS", "打开设置");
            put("QR_SCANNER_ERROR_TITLE", "扫描器错误");
            put("QR_CAMERA_UNAVAILABLE", "此设备无可用相机。");
            put("QR_OUTPUT_FAILED", "无法启动扫描器。");
            put("QR_UNSUPPORTED_TITLE", "不支持的二维码");
            put("QR_UNSUPPORTED_BODY", "此二维码不包含受支持的内容。");
            put("QR_WRONG_SITE_TITLE", "网站不匹配");
            put("QR_WRONG_SITE_BODY", "此二维码用于其他网站。");
            put("QR_CONFIRM_TITLE", "登录该网站吗?");
            put("QR_CONFIRM_BODY", "仅在您自己刚刚扫描此代码时确认。");
            put("QR_CONFIRM_YES", "登录");
            put("QR_CONFIRM_NO", "取消");
            put("QR_APPROVED_TOAST", "已在网页上批准登录。");
            put("QR_FAILED_TITLE", "登录失败");
            put("QR_FAILED_BODY", "请重试。");
            put("QR_FAILED_TOAST", "登录失败。请重试。");
            put("FILE_PICKER_TITLE", "选择来源");
            put("FILE_PICKER_CAMERA", "相机");
            put("FILE_PICKER_GALLERY", "相册");
            put("FILE_PICKER_FILE", "文件");
        }});
        // Reached only by the code "ja". The device-locale branch gets it directly from
        // getLanguage, and a preference such as "ja-JP" gets it after the region is cut off.
        put("ja", new HashMap<String, String>() {{
            put("NO_INTERNET", "インターネット接続なし");
            put("NETWORK_ERROR", "ネットワークエラー");
            put("TRY_AGAIN", "再試行");
            put("BIOMETRIC_PROMPT_TITLE", "サインイン");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Face ID または Touch ID で解除");
            put("BIOMETRIC_FALLBACK", "パスワードを使用");
            put("BIOMETRIC_OFFER_TITLE", "クイックサインインを有効化しますか?");
            put("BIOMETRIC_OFFER_BODY", "次回からパスワードの代わりに Face ID または Touch ID を使用します。");
            put("BIOMETRIC_OFFER_YES", "有効化");
            put("BIOMETRIC_OFFER_NO", "あとで");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "QR コードをスキャン");
            put("QR_SCANNER_PROMPT", "ウェブサイトに表示された QR コードに向けてください");
            put("QR_SCANNER_CANCEL", "キャンセル");
            put("QR_CAMERA_DENIED_TITLE", "カメラの許可が必要です");
            put("QR_CAMERA_DENIED_BODY", "設定 → カメラ を開いてスキャンを許可してください。");
            put("QR_OPEN_SETTINGS", "設定を開く");
            put("QR_SCANNER_ERROR_TITLE", "スキャナーエラー");
            put("QR_CAMERA_UNAVAILABLE", "このデバイスではカメラが利用できません。");
            put("QR_OUTPUT_FAILED", "スキャナーの起動に失敗しました。");
            put("QR_UNSUPPORTED_TITLE", "未対応の QR コード");
            put("QR_UNSUPPORTED_BODY", "この QR コードには対応していない内容が含まれています。");
            put("QR_WRONG_SITE_TITLE", "ウェブサイトが異なります");
            put("QR_WRONG_SITE_BODY", "この QR は別のサイト用です。");
            put("QR_CONFIRM_TITLE", "ウェブサイトにサインインしますか?");
            put("QR_CONFIRM_BODY", "ご自身でこのコードをスキャンした場合のみ承認してください。");
            put("QR_CONFIRM_YES", "サインイン");
            put("QR_CONFIRM_NO", "キャンセル");
            put("QR_APPROVED_TOAST", "ウェブでサインインが承認されました。");
            put("QR_FAILED_TITLE", "サインインに失敗しました");
            put("QR_FAILED_BODY", "もう一度お試しください。");
            put("QR_FAILED_TOAST", "サインインに失敗しました。もう一度お試しください。");
            put("FILE_PICKER_TITLE", "ソースを選択");
            put("FILE_PICKER_CAMERA", "カメラ");
            put("FILE_PICKER_GALLERY", "ギャラリー");
            put("FILE_PICKER_FILE", "ファイル");
        }});
        // A preference written in upper case, for example "KO-KR", still selects this table.
        // canonicaliseLangCode lower-cases the code after the cut, giving "ko".
        put("ko", new HashMap<String, String>() {{
            put("NO_INTERNET", "인터넷 연결 없음");
            put("NETWORK_ERROR", "네트워크 오류");
            put("TRY_AGAIN", "다시 시도");
            put("BIOMETRIC_PROMPT_TITLE", "로그인");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Face ID 또는 Touch ID로 잠금 해제");
            put("BIOMETRIC_FALLBACK", "비밀번호 사용");
            put("BIOMETRIC_OFFER_TITLE", "빠른 로그인을 사용하시겠습니까?");
            put("BIOMETRIC_OFFER_BODY", "다음번에 비밀번호 대신 Face ID 또는 Touch ID를 사용합니다.");
            put("BIOMETRIC_OFFER_YES", "사용");
            put("BIOMETRIC_OFFER_NO", "나중에");
            put("ALERT_OK", "확인");
            put("QR_SCAN_TITLE", "QR 코드 스캔");
            put("QR_SCANNER_PROMPT", "웹사이트에 표시된 QR을 비춰주세요");
            put("QR_SCANNER_CANCEL", "취소");
            put("QR_CAMERA_DENIED_TITLE", "카메라 권한이 필요합니다");
            put("QR_CAMERA_DENIED_BODY", "설정 → 카메라를 열어 스캔을 허용하세요.");
            put("QR_OPEN_SETTINGS", "설정 열기");
            put("QR_SCANNER_ERROR_TITLE", "스캐너 오류");
            put("QR_CAMERA_UNAVAILABLE", "이 기기에서 카메라를 사용할 수 없습니다.");
            put("QR_OUTPUT_FAILED", "스캐너를 시작할 수 없습니다.");
            put("QR_UNSUPPORTED_TITLE", "지원되지 않는 QR 코드");
            put("QR_UNSUPPORTED_BODY", "이 QR에는 지원되는 내용이 없습니다.");
            put("QR_WRONG_SITE_TITLE", "잘못된 웹사이트");
            put("QR_WRONG_SITE_BODY", "이 QR은 다른 사이트용입니다.");
            put("QR_CONFIRM_TITLE", "웹사이트에 로그인할까요?");
            put("QR_CONFIRM_BODY", "본인이 방금 이 코드를 직접 스캔한 경우에만 승인하세요.");
            put("QR_CONFIRM_YES", "로그인");
            put("QR_CONFIRM_NO", "취소");
            put("QR_APPROVED_TOAST", "웹에서 로그인이 승인되었습니다.");
            put("QR_FAILED_TITLE", "로그인 실패");
            put("QR_FAILED_BODY", "다시 시도해 주세요.");
            put("QR_FAILED_TOAST", "로그인 실패. 다시 시도해 주세요.");
            put("FILE_PICKER_TITLE", "소스 선택");
            put("FILE_PICKER_CAMERA", "카메라");
            put("FILE_PICKER_GALLERY", "갤러리");
            put("FILE_PICKER_FILE", "파일");
        }});
        // Russian entries follow the same key set as the others. Any key left out here would be
        // served in English by the second lookup in get, not shown as the raw key.
        put("ru", new HashMap<String, String>() {{
            put("NO_INTERNET", "Нет подключения к Интернету");
            put("NETWORK_ERROR", "Ошибка сети");
            put("TRY_AGAIN", "ПОВТОРИТЬ");
            put("BIOMETRIC_PROMPT_TITLE", "Войти");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Разблокировать с помощью Face ID или Touch ID");
            put("BIOMETRIC_FALLBACK", "Использовать пароль");
            put("BIOMETRIC_OFFER_TITLE", "Включить быстрый вход?");
            put("BIOMETRIC_OFFER_BODY", "В следующий раз используйте Face ID или Touch ID вместо ввода пароля.");
            put("BIOMETRIC_OFFER_YES", "Включить");
            put("BIOMETRIC_OFFER_NO", "Позже");
            put("ALERT_OK", "ОК");
            put("QR_SCAN_TITLE", "Сканировать QR-код");
            put("QR_SCANNER_PROMPT", "Наведите на QR-код, показанный на сайте");
            put("QR_SCANNER_CANCEL", "Отмена");
            put("QR_CAMERA_DENIED_TITLE", "Требуется доступ к камере");
            put("QR_CAMERA_DENIED_BODY", "Откройте Настройки → Камера, чтобы разрешить сканирование.");
            put("QR_OPEN_SETTINGS", "Открыть настройки");
            put("QR_SCANNER_ERROR_TITLE", "Ошибка сканера");
            put("QR_CAMERA_UNAVAILABLE", "Камера недоступна на этом устройстве.");
            put("QR_OUTPUT_FAILED", "Не удалось запустить сканер.");
            put("QR_UNSUPPORTED_TITLE", "QR-код не поддерживается");
            put("QR_UNSUPPORTED_BODY", "Этот QR-код не содержит поддерживаемых данных.");
            put("QR_WRONG_SITE_TITLE", "Неверный сайт");
            put("QR_WRONG_SITE_BODY", "Этот QR-код предназначен для другого сайта.");
            put("QR_CONFIRM_TITLE", "Войти на сайт?");
            put("QR_CONFIRM_BODY", "Подтвердите, только если вы сами только что отсканировали этот код.");
            put("QR_CONFIRM_YES", "Войти");
            put("QR_CONFIRM_NO", "Отмена");
            put("QR_APPROVED_TOAST", "Вход подтвержден на сайте.");
            put("QR_FAILED_TITLE", "Не удалось войти");
            put("QR_FAILED_BODY", "Попробуйте снова.");
            put("QR_FAILED_TOAST", "Не удалось войти. Попробуйте снова.");
            put("FILE_PICKER_TITLE", "Выберите источник");
            put("FILE_PICKER_CAMERA", "Камера");
            put("FILE_PICKER_GALLERY", "Галерея");
            put("FILE_PICKER_FILE", "Файл");
        }});
        // Brazilian and European Portuguese codes ("pt-BR", "pt_PT") both reduce to "pt" and share
        // these strings.
        put("pt", new HashMap<String, String>() {{
            put("NO_INTERNET", "Sem Conexão com a Internet");
            put("NETWORK_ERROR", "Erro de Rede");
            put("TRY_AGAIN", "TENTAR NOVAMENTE");
            put("BIOMETRIC_PROMPT_TITLE", "Entrar");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Desbloquear com Face ID ou Touch ID");
            put("BIOMETRIC_FALLBACK", "Usar senha");
            put("BIOMETRIC_OFFER_TITLE", "Ativar login rápido?");
            put("BIOMETRIC_OFFER_BODY", "Da próxima vez use Face ID ou Touch ID em vez de digitar a senha.");
            put("BIOMETRIC_OFFER_YES", "Ativar");
            put("BIOMETRIC_OFFER_NO", "Agora não");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Escanear código QR");
            put("QR_SCANNER_PROMPT", "Aponte para o QR exibido no site");
            put("QR_SCANNER_CANCEL", "Cancelar");
            put("QR_CAMERA_DENIED_TITLE", "Permissão de câmera necessária");
            put("QR_CAMERA_DENIED_BODY", "Abra Ajustes → Câmera para permitir o escaneamento.");
            put("QR_OPEN_SETTINGS", "Abrir Ajustes");
            put("QR_SCANNER_ERROR_TITLE", "Erro do scanner");
            put("QR_CAMERA_UNAVAILABLE", "Câmera indisponível neste dispositivo.");
            put("QR_OUTPUT_FAILED", "Falha ao iniciar o scanner.");
            put("QR_UNSUPPORTED_TITLE", "Código QR não suportado");
            put("QR_UNSUPPORTED_BODY", "Este QR não contém um conteúdo suportado.");
            put("QR_WRONG_SITE_TITLE", "Site errado");
            put("QR_WRONG_SITE_BODY", "Este QR é para outro site.");
            put("QR_CONFIRM_TITLE", "Entrar no site?");
            put("QR_CONFIRM_BODY", "Aprove apenas se você acabou de escanear este código.");
            put("QR_CONFIRM_YES", "Entrar");
            put("QR_CONFIRM_NO", "Cancelar");
            put("QR_APPROVED_TOAST", "Entrada aprovada na web.");
            put("QR_FAILED_TITLE", "Falha ao entrar");
            put("QR_FAILED_BODY", "Tente novamente.");
            put("QR_FAILED_TOAST", "Falha ao entrar. Tente novamente.");
            put("FILE_PICKER_TITLE", "Escolher origem");
            put("FILE_PICKER_CAMERA", "Câmera");
            put("FILE_PICKER_GALLERY", "Galeria");
            put("FILE_PICKER_FILE", "Arquivo");
        }});
        // Like every table, this one is selected purely by its code "it". No fallback happens
        // between languages other than to English.
        put("it", new HashMap<String, String>() {{
            put("NO_INTERNET", "Nessuna Connessione Internet");
            put("NETWORK_ERROR", "Errore di Rete");
            put("TRY_AGAIN", "RIPROVA");
            put("BIOMETRIC_PROMPT_TITLE", "Accedi");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Sblocca con Face ID o Touch ID");
            put("BIOMETRIC_FALLBACK", "Usa password");
            put("BIOMETRIC_OFFER_TITLE", "Attivare l'accesso rapido?");
            put("BIOMETRIC_OFFER_BODY", "La prossima volta usa Face ID o Touch ID invece di digitare la password.");
            put("BIOMETRIC_OFFER_YES", "Attiva");
            put("BIOMETRIC_OFFER_NO", "Più tardi");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Scansiona codice QR");
            put("QR_SCANNER_PROMPT", "Punta verso il QR mostrato sul sito web");
            put("QR_SCANNER_CANCEL", "Annulla");
            put("QR_CAMERA_DENIED_TITLE", "Autorizzazione fotocamera richiesta");
            put("QR_CAMERA_DENIED_BODY", "Apri Impostazioni → Fotocamera per consentire la scansione.");
            put("QR_OPEN_SETTINGS", "Apri Impostazioni");
            put("QR_SCANNER_ERROR_TITLE", "Errore dello scanner");
            put("QR_CAMERA_UNAVAILABLE", "Fotocamera non disponibile su questo dispositivo.");
            put("QR_OUTPUT_FAILED", "Impossibile avviare lo scanner.");
            put("QR_UNSUPPORTED_TITLE", "Codice QR non supportato");
            put("QR_UNSUPPORTED_BODY", "Questo QR non contiene dati supportati.");
            put("QR_WRONG_SITE_TITLE", "Sito sbagliato");
            put("QR_WRONG_SITE_BODY", "Questo QR è per un altro sito.");
            put("QR_CONFIRM_TITLE", "Accedere al sito?");
            put("QR_CONFIRM_BODY", "Approva solo se hai appena scansionato tu stesso questo codice.");
            put("QR_CONFIRM_YES", "Accedi");
            put("QR_CONFIRM_NO", "Annulla");
            put("QR_APPROVED_TOAST", "Accesso approvato sul web.");
            put("QR_FAILED_TITLE", "Accesso non riuscito");
            put("QR_FAILED_BODY", "Riprova.");
            put("QR_FAILED_TOAST", "Accesso non riuscito. Riprova.");
            put("FILE_PICKER_TITLE", "Scegli origine");
            put("FILE_PICKER_CAMERA", "Fotocamera");
            put("FILE_PICKER_GALLERY", "Galleria");
            put("FILE_PICKER_FILE", "File");
        }});
        // Text is stored as plain Unicode strings. Right-to-left display is left to whatever
        // widget shows the string, since this class applies no direction marks.
        put("ar", new HashMap<String, String>() {{
            put("NO_INTERNET", "لا يوجد اتصال بالإنترنت");
            put("NETWORK_ERROR", "خطأ في الشبكة");
            put("TRY_AGAIN", "حاول مرة أخرى");
            put("BIOMETRIC_PROMPT_TITLE", "تسجيل الدخول");
            put("BIOMETRIC_PROMPT_SUBTITLE", "افتح القفل باستخدام Face ID أو Touch ID");
            put("BIOMETRIC_FALLBACK", "استخدم كلمة المرور");
            put("BIOMETRIC_OFFER_TITLE", "تمكين تسجيل الدخول السريع؟");
            put("BIOMETRIC_OFFER_BODY", "استخدم Face ID أو Touch ID في المرة القادمة بدلاً من كتابة كلمة المرور.");
            put("BIOMETRIC_OFFER_YES", "تمكين");
            put("BIOMETRIC_OFFER_NO", "لاحقاً");
            put("ALERT_OK", "موافق");
            put("QR_SCAN_TITLE", "مسح رمز QR");
            put("QR_SCANNER_PROMPT", "وجّه نحو رمز QR المعروض على الموقع");
            put("QR_SCANNER_CANCEL", "إلغاء");
            put("QR_CAMERA_DENIED_TITLE", "إذن الكاميرا مطلوب");
            put("QR_CAMERA_DENIED_BODY", "افتح الإعدادات ← الكاميرا للسماح بالمسح.");
            put("QR_OPEN_SETTINGS", "فتح الإعدادات");
            put("QR_SCANNER_ERROR_TITLE", "خطأ في الماسح");
            put("QR_CAMERA_UNAVAILABLE", "الكاميرا غير متاحة على هذا الجهاز.");
            put("QR_OUTPUT_FAILED", "تعذّر تشغيل الماسح.");
            put("QR_UNSUPPORTED_TITLE", "رمز QR غير مدعوم");
            put("QR_UNSUPPORTED_BODY", "لا يحتوي رمز QR هذا على محتوى مدعوم.");
            put("QR_WRONG_SITE_TITLE", "موقع خاطئ");
            put("QR_WRONG_SITE_BODY", "هذا الرمز مخصص لموقع آخر.");
            put("QR_CONFIRM_TITLE", "تسجيل الدخول إلى الموقع؟");
            put("QR_CONFIRM_BODY", "وافق فقط إذا قمت بمسح هذا الرمز للتو بنفسك.");
            put("QR_CONFIRM_YES", "تسجيل الدخول");
            put("QR_CONFIRM_NO", "إلغاء");
            put("QR_APPROVED_TOAST", "تمت الموافقة على تسجيل الدخول على الويب.");
            put("QR_FAILED_TITLE", "فشل تسجيل الدخول");
            put("QR_FAILED_BODY", "حاول مرة أخرى.");
            put("QR_FAILED_TOAST", "فشل تسجيل الدخول. حاول مرة أخرى.");
            put("FILE_PICKER_TITLE", "اختر المصدر");
            put("FILE_PICKER_CAMERA", "الكاميرا");
            put("FILE_PICKER_GALLERY", "المعرض");
            put("FILE_PICKER_FILE", "ملف");
        }});
        // Reached by "hi" or "hi-IN". A device set to a language without a table here, such as
        // Tamil ("ta"), gets English, not Hindi.
        put("hi", new HashMap<String, String>() {{
            put("NO_INTERNET", "कोई इंटरनेट कनेक्शन नहीं");
            put("NETWORK_ERROR", "नेटवर्क त्रुटि");
            put("TRY_AGAIN", "पुनः प्रयास करें");
            put("BIOMETRIC_PROMPT_TITLE", "साइन इन करें");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Face ID या Touch ID से अनलॉक करें");
            put("BIOMETRIC_FALLBACK", "पासवर्ड का उपयोग करें");
            put("BIOMETRIC_OFFER_TITLE", "तेज़ साइन-इन सक्षम करें?");
            put("BIOMETRIC_OFFER_BODY", "अगली बार पासवर्ड टाइप करने के बजाय Face ID या Touch ID का उपयोग करें।");
            put("BIOMETRIC_OFFER_YES", "सक्षम करें");
            put("BIOMETRIC_OFFER_NO", "अभी नहीं");
            put("ALERT_OK", "ठीक है");
            put("QR_SCAN_TITLE", "QR कोड स्कैन करें");
            put("QR_SCANNER_PROMPT", "वेबसाइट पर दिखाए गए QR पर निशाना लगाएं");
            put("QR_SCANNER_CANCEL", "रद्द करें");
            put("QR_CAMERA_DENIED_TITLE", "कैमरा अनुमति आवश्यक");
            put("QR_CAMERA_DENIED_BODY", "स्कैन करने की अनुमति देने के लिए सेटिंग्स → कैमरा खोलें।");
            put("QR_OPEN_SETTINGS", "सेटिंग्स खोलें");
            put("QR_SCANNER_ERROR_TITLE", "स्कैनर त्रुटि");
            put("QR_CAMERA_UNAVAILABLE", "इस डिवाइस पर कैमरा उपलब्ध नहीं है।");
            put("QR_OUTPUT_FAILED", "स्कैनर शुरू नहीं हो सका।");
            put("QR_UNSUPPORTED_TITLE", "असमर्थित QR कोड");
            put("QR_UNSUPPORTED_BODY", "इस QR में समर्थित सामग्री नहीं है।");
            put("QR_WRONG_SITE_TITLE", "गलत वेबसाइट");
            put("QR_WRONG_SITE_BODY", "यह QR किसी और साइट के लिए है।");
            put("QR_CONFIRM_TITLE", "वेबसाइट में साइन इन करें?");
            put("QR_CONFIRM_BODY", "केवल तभी मंज़ूरी दें जब आपने स्वयं अभी-अभी यह कोड स्कैन किया हो।");
            put("QR_CONFIRM_YES", "साइन इन करें");
            put("QR_CONFIRM_NO", "रद्द करें");
            put("QR_APPROVED_TOAST", "वेब पर साइन-इन मंज़ूर हुआ।");
            put("QR_FAILED_TITLE", "साइन-इन विफल");
            put("QR_FAILED_BODY", "पुनः प्रयास करें।");
            put("QR_FAILED_TOAST", "साइन-इन विफल। पुनः प्रयास करें।");
            put("FILE_PICKER_TITLE", "स्रोत चुनें");
            put("FILE_PICKER_CAMERA", "कैमरा");
            put("FILE_PICKER_GALLERY", "गैलरी");
            put("FILE_PICKER_FILE", "फ़ाइल");
        }});
        // Bengali is selected by "bn". Regional tags like "bn-BD" or "bn-IN" both strip to this
        // code.
        put("bn", new HashMap<String, String>() {{
            put("NO_INTERNET", "ইন্টারনেট সংযোগ নেই");
            put("NETWORK_ERROR", "নেটওয়ার্ক ত্রুটি");
            put("TRY_AGAIN", "আবার চেষ্টা করুন");
            put("BIOMETRIC_PROMPT_TITLE", "সাইন ইন করুন");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Face ID বা Touch ID দিয়ে আনলক করুন");
            put("BIOMETRIC_FALLBACK", "পাসওয়ার্ড ব্যবহার করুন");
            put("BIOMETRIC_OFFER_TITLE", "দ্রুত সাইন-ইন সক্ষম করুন?");
            put("BIOMETRIC_OFFER_BODY", "পরবর্তীবার পাসওয়ার্ড টাইপ করার পরিবর্তে Face ID বা Touch ID ব্যবহার করুন।");
            put("BIOMETRIC_OFFER_YES", "সক্ষম করুন");
            put("BIOMETRIC_OFFER_NO", "এখন নয়");
            put("ALERT_OK", "ঠিক আছে");
            put("QR_SCAN_TITLE", "QR কোড স্ক্যান করুন");
            put("QR_SCANNER_PROMPT", "ওয়েবসাইটে দেখানো QR-এ লক্ষ্য করুন");
            put("QR_SCANNER_CANCEL", "বাতিল");
            put("QR_CAMERA_DENIED_TITLE", "ক্যামেরার অনুমতি প্রয়োজন");
            put("QR_CAMERA_DENIED_BODY", "স্ক্যান করার অনুমতি দিতে সেটিংস → ক্যামেরা খুলুন।");
            put("QR_OPEN_SETTINGS", "সেটিংস খুলুন");
            put("QR_SCANNER_ERROR_TITLE", "স্ক্যানার ত্রুটি");
            put("QR_CAMERA_UNAVAILABLE", "এই ডিভাইসে ক্যামেরা উপলব্ধ নেই।");
            put("QR_OUTPUT_FAILED", "স্ক্যানার শুরু করা যায়নি।");
            put("QR_UNSUPPORTED_TITLE", "অসমর্থিত QR কোড");
            put("QR_UNSUPPORTED_BODY", "এই QR-এ সমর্থিত কন্টেন্ট নেই।");
            put("QR_WRONG_SITE_TITLE", "ভুল ওয়েবসাইট");
            put("QR_WRONG_SITE_BODY", "এই QR অন্য সাইটের জন্য।");
            put("QR_CONFIRM_TITLE", "ওয়েবসাইটে সাইন ইন করবেন?");
            put("QR_CONFIRM_BODY", "শুধুমাত্র অনুমোদন দিন যদি আপনি নিজেই এই কোডটি স্ক্যান করেছেন।");
            put("QR_CONFIRM_YES", "সাইন ইন করুন");
            put("QR_CONFIRM_NO", "বাতিল");
            put("QR_APPROVED_TOAST", "ওয়েবে সাইন-ইন অনুমোদিত।");
            put("QR_FAILED_TITLE", "সাইন-ইন ব্যর্থ");
            put("QR_FAILED_BODY", "আবার চেষ্টা করুন।");
            put("QR_FAILED_TOAST", "সাইন-ইন ব্যর্থ। আবার চেষ্টা করুন।");
            put("FILE_PICKER_TITLE", "উৎস নির্বাচন করুন");
            put("FILE_PICKER_CAMERA", "ক্যামেরা");
            put("FILE_PICKER_GALLERY", "গ্যালারি");
            put("FILE_PICKER_FILE", "ফাইল");
        }});
        // Indonesian is reached both by "id" and by the legacy code "in", because
        // canonicaliseLangCode rewrites "in" to "id". That rewrite matters because older Java
        // runtimes report Indonesian from Locale.getLanguage as "in", which would otherwise miss
        // this table and fall back to English.
        put("id", new HashMap<String, String>() {{
            put("NO_INTERNET", "Tidak Ada Koneksi Internet");
            put("NETWORK_ERROR", "Jaringan Bermasalah");
            put("TRY_AGAIN", "COBA LAGI");
            put("BIOMETRIC_PROMPT_TITLE", "Masuk");
            put("BIOMETRIC_PROMPT_SUBTITLE", "Buka kunci dengan Face ID atau Touch ID");
            put("BIOMETRIC_FALLBACK", "Gunakan kata sandi");
            put("BIOMETRIC_OFFER_TITLE", "Aktifkan masuk cepat?");
            put("BIOMETRIC_OFFER_BODY", "Lain kali gunakan Face ID atau Touch ID daripada mengetik kata sandi.");
            put("BIOMETRIC_OFFER_YES", "Aktifkan");
            put("BIOMETRIC_OFFER_NO", "Nanti");
            put("ALERT_OK", "OK");
            put("QR_SCAN_TITLE", "Pindai kode QR");
            put("QR_SCANNER_PROMPT", "Arahkan ke QR yang ditampilkan di situs web");
            put("QR_SCANNER_CANCEL", "Batal");
            put("QR_CAMERA_DENIED_TITLE", "Izin kamera diperlukan");
            put("QR_CAMERA_DENIED_BODY", "Buka Pengaturan → Kamera untuk mengizinkan pemindaian.");
            put("QR_OPEN_SETTINGS", "Buka Pengaturan");
            put("QR_SCANNER_ERROR_TITLE", "Kesalahan pemindai");
            put("QR_CAMERA_UNAVAILABLE", "Kamera tidak tersedia di perangkat ini.");
            put("QR_OUTPUT_FAILED", "Gagal memulai pemindai.");
            put("QR_UNSUPPORTED_TITLE", "Kode QR tidak didukung");
            put("QR_UNSUPPORTED_BODY", "QR ini tidak berisi konten yang didukung.");
            put("QR_WRONG_SITE_TITLE", "Situs salah");
            put("QR_WRONG_SITE_BODY", "QR ini untuk situs lain.");
            put("QR_CONFIRM_TITLE", "Masuk ke situs web?");
            put("QR_CONFIRM_BODY", "Setujui hanya jika Anda sendiri yang baru saja memindai kode ini.");
            put("QR_CONFIRM_YES", "Masuk");
            put("QR_CONFIRM_NO", "Batal");
            put("QR_APPROVED_TOAST", "Masuk disetujui di web.");
            put("QR_FAILED_TITLE", "Gagal masuk");
            put("QR_FAILED_BODY", "Coba lagi.");
            put("QR_FAILED_TOAST", "Gagal masuk. Coba lagi.");
            put("FILE_PICKER_TITLE", "Pilih sumber");
            put("FILE_PICKER_CAMERA", "Kamera");
            put("FILE_PICKER_GALLERY", "Galeri");
            put("FILE_PICKER_FILE", "File");
        }});
    }};

    /**
     * Constructing an instance gains nothing, since the class has no instance fields and every
     * lookup method is static.
     */
    public AppressI18n() {
    }

    /**
     * Chooses the language code in three steps, in this order: a non-empty stored preference, then
     * the device's default locale, then "en". Examples: a stored "pt-BR" gives "pt"; no stored
     * value and a device locale reporting "in" gives "id"; an empty language from the locale gives
     * "en". The result is not checked against the table. Codes such as "nb" or "sv" are returned
     * as they are, and get handles them by falling back to English.
     */
    public static String getCurrentLanguage() {
        // When no shared activity is available, the stored preference cannot be read at all, and
        // the choice falls straight through to the device locale. The same user can therefore see
        // different languages depending on whether an activity is registered at the time of the
        // call.
        Activity activity = AppressAppController.getSharedActivity();
        if (activity != null) {
            // The "" default sends an unset preference to the system-locale branch below.
            String selected = activity
                    .getSharedPreferences("AppressPrefs", Context.MODE_PRIVATE)
                    .getString("appress_selected_lang", "");
            // Only a non-empty preference wins. The stored value may carry a region or mixed case,
            // so it goes through languageBase, which keeps the part before the first separator and
            // canonicalises it. For example "ZH_tw" becomes "zh".
            if (selected != null && !selected.isEmpty()) return languageBase(selected);
        }
        // Locale.getLanguage returns only the language part, so no region stripping is needed on
        // this branch, and the code goes directly to canonicaliseLangCode. An empty result, as for
        // the root locale, is caught by the isEmpty check and replaced with "en".
        String sysLang = Locale.getDefault().getLanguage();
        return (sysLang != null && !sysLang.isEmpty())
                ? canonicaliseLangCode(sysLang) : "en";
    }

    /**
     * Returns the canonical base language of a tag that may use either '_' or '-' as a separator.
     * Null or empty input gives "". Traces: "en-US" cuts at index 2, giving "en". "sr-Latn-RS"
     * stops at the first '-' and gives "sr". "in_ID" gives "in", which is canonicalised to "id". A
     * tag that starts with a separator, such as "-x", cuts at index 0 and yields "".
     */
    private static String languageBase(String code) {
        if (code == null || code.isEmpty()) return "";
        // Starting n at the full length keeps a code with no separator whole, so "fr" passes
        // through unchanged to canonicalisation.
        int n = code.length();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // The break makes only the first separator count. Everything after it, including
            // script and region parts, is dropped.
            if (c == '_' || c == '-') { n = i; break; }
        }
        return canonicaliseLangCode(code.substring(0, n));
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device language. Under a
     * Turkish default locale, a plain toLowerCase would turn "I" into a dotless i and break
     * matching. It then rewrites the legacy ISO 639 codes in, iw and ji to id, he and yi, and maps
     * no to nb. Only "id" has a table here. The other three results fall back to English in get,
     * exactly as an unknown code would.
     */
    private static String canonicaliseLangCode(String code) {
        // Null is turned into "" rather than passed on, so callers receive a string they can test
        // with isEmpty.
        if (code == null) return "";
        String lo = code.toLowerCase(Locale.ROOT);
        switch (lo) {
            case "in": return "id";
            case "no": return "nb";
            case "iw": return "he";
            case "ji": return "yi";
            default:   return lo;
        }
    }

    /**
     * Resolves a message key to text in two lookups, each of which returns as soon as it finds a
     * value. Traces: with the current language "fr" and key "QR_SCAN_TITLE", the French table has
     * the key and its value is returned. With the current language "nb", no table exists, so the
     * English table is used from the start. With key "UNKNOWN_KEY" in any language, both lookups
     * miss and the string "UNKNOWN_KEY" itself is returned. Because getCurrentLanguage runs on
     * every call, each lookup reads the stored preference afresh.
     */
    public static String get(String key) {
        String lang = getCurrentLanguage();
        // The containsKey test picks the English table whenever the chosen language has no entry
        // at all. An empty code "" or an unlisted code "sv" both land here.
        HashMap<String, String> langData = LOCALIZED_MAP.containsKey(lang)
                ? LOCALIZED_MAP.get(lang) : LOCALIZED_MAP.get("en");

        // A key missing only from the chosen language's table falls through to the English lookup
        // below, instead of returning nothing. A null key finds no entry, since HashMap tests for
        // null keys without throwing, and reaches the final return as null.
        if (langData != null && langData.containsKey(key)) {
            return langData.get(key);
        }

        // When the chosen language is English or had no table, this repeats the check already
        // made. That is harmless, since the outcome is the same miss, and it leads to the key
        // being returned.
        HashMap<String, String> en = LOCALIZED_MAP.get("en");
        if (en != null && en.containsKey(key)) {
            return en.get(key);
        }

        // Returning the key instead of null means callers can display the result directly without
        // a null check. A mistyped key appears on screen in its raw form, which makes the mistake
        // visible.
        return key;
    }
}
