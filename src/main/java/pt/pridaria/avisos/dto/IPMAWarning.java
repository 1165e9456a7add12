/*
 * Holds one weather warning read from a database cursor row and exposes its fields without change
 * after construction. Static lookup tables translate lowercase level names to level numbers 0 to 4
 * and then to colors and labels, Portuguese type labels to type numbers 0 to 8 and then to icons,
 * and area codes to numbers 1 to 25 and to display names. The instance methods getLevelColor,
 * getIcon and getLevelDescription feed the stored ids into those tables. In every table, 0, the
 * empty string and any unknown input share the default branch and give a neutral result. A null
 * string passed to a string switch throws NullPointerException.
 */
package pt.pridaria.avisos.dto;

import android.content.Context;
import android.database.Cursor;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.Date;

import pt.pridaria.avisos.R;

public class IPMAWarning {
    public static final String ZONE_TERRA = "TERRA";
    public static final String ZONE_MAR = "MAR";

    /**
     * Type numbers start at 1 because 0 is kept for an empty or unknown type in every lookup.
     */
    public static final int TYPE_THUNDERSTORM = 1;
    public static final int TYPE_SEATURMOIL = 2;
    public static final int TYPE_RAIN = 3;
    public static final int TYPE_WIND = 4;
    public static final int TYPE_SNOW = 5;
    public static final int TYPE_COLD = 6;
    public static final int TYPE_HOT = 7;
    public static final int TYPE_FOG = 8;

    private final String text;
    private final String typeName;
    private final String areaID;
    private final String levelName;
    private final Date startDate;
    private final Date endDate;
    private final Date startDateHour;
    private final Date endDateHour;
    private final int typeIntID;
    private final int levelIntID;

    /**
     * The cursor must sit on a row with this column order: 0 area code, 1 text, 2 type name, 3
     * level name, 4 to 7 timestamps in epoch milliseconds, 8 level number, 9 type number.
     */
    public IPMAWarning(final Cursor cursor) {
        areaID = cursor.getString(0);
        text = cursor.getString(1);
        typeName = cursor.getString(2);
        levelName = cursor.getString(3);
        // Each timestamp column is read as a long and passed to Date, which treats it as
        // milliseconds since the epoch.
        startDate = new Date(cursor.getLong(4));
        endDate = new Date(cursor.getLong(5));
        startDateHour = new Date(cursor.getLong(6));
        endDateHour = new Date(cursor.getLong(7));
        // Columns 9 and 8 are read out of order, but each read is independent, so the order has no
        // effect.
        typeIntID = cursor.getInt(9);

        levelIntID = cursor.getInt(8);
    }

    public String getText() {
        return text;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getAreaID() {
        return areaID;
    }

    public String getLevelName() {
        return levelName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDateHour() {
        return startDateHour;
    }

    public Date getEndDateHour() {
        return endDateHour;
    }

    public int getTypeIntID() {
        return typeIntID;
    }

    public int getLevelIntID() {
        return levelIntID;
    }

    /**
     * Because default shares the branch with case 0, any level outside 1 to 4 yields the none
     * color instead of leaving result unset.
     */
    public static int getLevelColor(Context context, int id, boolean addAlpha) {
        int result;
        switch (id) {
            default:
            case 0:
                result = ContextCompat.getColor(context, R.color.warning_level_none);
                break;
            case 1:
                result = ContextCompat.getColor(context, R.color.warning_level_green);
                break;
            case 2:
                result = ContextCompat.getColor(context, R.color.warning_level_yellow);
                break;
            case 3:
                result = ContextCompat.getColor(context, R.color.warning_level_orange);
                break;
            case 4:
                result = ContextCompat.getColor(context, R.color.warning_level_red);
                break;
        }

        // setAlphaComponent replaces the resource's alpha with 50 of 255, about 20 percent
        // opacity; a color 0xFFRRGGBB becomes 0x32RRGGBB.
        if (addAlpha) {
            result = ColorUtils.setAlphaComponent(result, 50);
        }

        return result;
    }

    public int getLevelColor(Context context, boolean addAlpha) {
        return getLevelColor(context, levelIntID, addAlpha);
    }

    /**
     * Returns a drawable resource id, and any type outside 1 to 8 falls back to the empty icon.
     */
    public static int getIcon(int id) {
        int result;
        switch (id) {
            default:
            case 0:
                result = R.drawable.ipma_icon_empty_24;
                break;
            case TYPE_THUNDERSTORM:
                result = R.drawable.ipma_icon_thunder_24;
                break;
            case TYPE_SEATURMOIL:
                result = R.drawable.ipma_icon_agitamar_24;
                break;
            case TYPE_RAIN:
                result = R.drawable.ipma_icon_chuva_24;
                break;
            case TYPE_WIND:
                result = R.drawable.ipma_icon_vento_24;
                break;
            case TYPE_SNOW:
                result = R.drawable.ipma_icon_neve_24;
                break;
            case TYPE_COLD:
                result = R.drawable.ipma_icon_frio_24;
                break;
            case TYPE_HOT:
                result = R.drawable.ipma_icon_quente_24;
                break;
            case TYPE_FOG:
                result = R.drawable.ipma_icon_nevoeiro_24;
                break;
        }

        return result;
    }

    public int getIcon() {
        return getIcon(typeIntID);
    }

    /**
     * Matching is exact and case-sensitive, so only lowercase names map to 1 to 4; "Red" or any
     * other string gives 0.
     */
    public static int getLevel(String level) {
        switch (level) {
            default:
            case "":
                return 0;
            case "green":
                return 1;
            case "yellow":
                return 2;
            case "orange":
                return 3;
            case "red":
                return 4;
        }
    }

    /**
     * The accepted labels are exactly those getVerboseType returns, so getType(getVerboseType(n))
     * gives n back for every n from 1 to 8.
     */
    public static int getType(String type) {
        switch (type) {
            default:
            case "":
                return 0;
            case "Trovoada":
                return TYPE_THUNDERSTORM;
            case "Agitação Marítima":
                return TYPE_SEATURMOIL;
            case "Precipitação":
                return TYPE_RAIN;
            case "Vento":
                return TYPE_WIND;
            case "Neve":
                return TYPE_SNOW;
            case "Tempo Frio":
                return TYPE_COLD;
            case "Tempo Quente":
                return TYPE_HOT;
            case "Nevoeiro":
                return TYPE_FOG;
        }
    }

    /**
     * Gives Portuguese display labels for the numbers getLevel produces; it doesn't invert
     * getLevel, whose inputs are lowercase English names.
     */
    public static String getLevelDescription(int id) {
        switch (id) {
            default:
            case 0:
                return "";
            case 1:
                return "Verde";
            case 2:
                return "Amarelo";
            case 3:
                return "Laranja";
            case 4:
                return "Vermelho";
        }
    }

    public String getLevelDescription() {
        return getLevelDescription(levelIntID);
    }

    /**
     * Inverse of getType for 1 to 8; any other number gives the empty string.
     */
    public static String getVerboseType(int id) {
        switch (id) {
            default:
            case 0:
                return "";
            case TYPE_THUNDERSTORM:
                return "Trovoada";
            case TYPE_SEATURMOIL:
                return "Agitação Marítima";
            case TYPE_RAIN:
                return "Precipitação";
            case TYPE_WIND:
                return "Vento";
            case TYPE_SNOW:
                return "Neve";
            case TYPE_COLD:
                return "Tempo Frio";
            case TYPE_HOT:
                return "Tempo Quente";
            case TYPE_FOG:
                return "Nevoeiro";
        }
    }

    /**
     * Area codes map to 1 to 25 and unknown codes to 0; getAreaName lists the same codes, so a new
     * area must be added to both switches.
     */
    public static int getAreaUniqueID(String areaID) {
        switch (areaID) {
            default:
            case "":
                return 0;
            case "BGC":
                return 1;
            case "PTO":
                return 2;
            case "VRL":
                return 3;
            case "VCT":
                return 4;
            case "PTG":
                return 5;
            case "CBO":
                return 6;
            case "EVR":
                return 7;
            case "GDA":
                return 8;
            case "STM":
                return 9;
            case "BRG":
                return 10;
            case "VIS":
                return 11;
            case "AVR":
                return 12;
            case "LRA":
                return 13;
            case "LSB":
                return 14;
            case "STB":
                return 15;
            case "BJA":
                return 16;
            case "CBR":
                return 17;
            case "FAR":
                return 18;
            case "MCN":
                return 19;
            case "MCS":
                return 20;
            case "MPS":
                return 21;
            case "MRM":
                return 22;
            case "ACE":
                return 23;
            case "AOC":
                return 24;
            case "AOR":
                return 25;
        }
    }

    /**
     * Unknown codes give the empty string, matching the 0 that getAreaUniqueID returns for them.
     */
    public static String getAreaName(String areaID) {
        switch (areaID) {
            default:
            case "":
                return "";
            case "BGC":
                return "Bragança";
            case "PTO":
                return "Porto";
            case "VRL":
                return "Vila Real";
            case "VCT":
                return "Viana do Castelo";
            case "PTG":
                return "Portalegre";
            case "CBO":
                return "Castelo Branco";
            case "EVR":
                return "Évora";
            case "GDA":
                return "Guarda";
            case "STM":
                return "Santarém";
            case "BRG":
                return "Braga";
            case "VIS":
                return "Viseu";
            case "AVR":
                return "Aveiro";
            case "LRA":
                return "Leiria";
            case "LSB":
                return "Lisboa";
            case "STB":
                return "Setúbal";
            case "BJA":
                return "Beja";
            case "CBR":
                return "Coimbra";
            case "FAR":
                return "Faro";
            case "MCN":
                return "Madeira - Costa Norte";
            case "MCS":
                return "Madeira - Costa Sul";
            case "MPS":
                return "Madeira - Porto Santo";
            case "MRM":
                return "Madeira - Regiões Montanhosas";
            case "ACE":
                return "Açores - G. Central";
            case "AOC":
                return "Açores - G. Ocidental";
            case "AOR":
                return "Açores - G. Oriental";
        }
    }

    /**
     * Date fields print through Date.toString, which shows them in the device's default time zone.
     */
    @Override
    public String toString() {
        return "IPMAWarning{" +
                "text='" + text + '\'' +
                ", typeName='" + typeName + '\'' +
                ", areaID='" + areaID + '\'' +
                ", levelName='" + levelName + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", startDateHour=" + startDateHour +
                ", endDateHour=" + endDateHour +
                ", typeIntID=" + typeIntID +
                ", levelIntID=" + levelIntID +
                '}';
    }
}
