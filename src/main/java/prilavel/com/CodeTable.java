package prilavel.com;

/**
 * The two code tables of ResourceReader.mapCode: a code below 50 stands for lowCodes[code], a code
 * from 50 to 99 for highCodes[code - 50]. The tables map each code to its own value.
 */
final class CodeTable
{

    static final int lowCodes[] = new int[50];
    static final int highCodes[] = new int[50];

    static
    {
        // Each code maps to itself: code 57 gives highCodes[7] = 57.
        for (int i = 0; i < 50; i++)
        {
            lowCodes[i] = i;
            highCodes[i] = 50 + i;
        }
    }
}
