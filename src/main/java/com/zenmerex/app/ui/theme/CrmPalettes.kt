package com.zenmerex.app.ui.theme

/**
 * Конфигурация цветовых схем.
 * Каждый App-Theme задаёт палитру для light и dark с одинаковым набором семантических ролей.
 */
object CrmPalettes {

    // ---------- LIGHT (11 тем) ----------
    val light: List<LightPalette> = listOf(
        LightPalette(
            id = "sxr",
            name = "SXR",
            // шкала поверхностей: от самой светлой к самой тёмной
            surface = longArrayOf(
                4294967295L, 4294638591L, 4294507005L, 4294244863L, 4293652991L, 4293258495L, 4293061116L,
                4292535291L, 4291943674L, 4291352057L, 4290694904L
            ),
            hues = longArrayOf(4278193745L, 3204455025L, 2147490417L, 1275075185L),
            primary = 438979241L
        ),
        LightPalette(
            id = "light-m3-lavender",
            name = "Лаванда",
            surface = longArrayOf(
                4294966271L, 4294834175L, 4294702333L, 4294307831L, 4293715694L, 4293320937L, 4292991971L,
                4292597213L, 4292202712L, 4291873490L, 4291478988L
            ),
            hues = longArrayOf(
                4280097568L, 4281742394L, 4283255377L, 4285821304L
            ),
            primary = 439496501L
        ),
        LightPalette(
            id = "light-m3-orchid",
            name = "Орхидея",
            surface = longArrayOf(
                4294966271L, 4294965242L, 4294964218L, 4294569717L, 4293977580L, 4293648358L, 4293253857L,
                4292859099L, 4292464597L, 4292135376L, 4291740874L
            ),
            hues = longArrayOf(
                4280228383L, 4281938744L, 4283451727L, 4286083190L
            ),
            primary = 439693108L
        ),
        LightPalette(
            id = "light-m3-rose",
            name = "Роза",
            surface = longArrayOf(
                4294966271L, 4294965496L, 4294964469L, 4294897135L, 4294304998L, 4293910497L, 4293515739L,
                4293186518L, 4292792016L, 4292397258L, 4292002757L
            ),
            hues = longArrayOf(
                4280424731L, 4282135092L, 4283713867L, 4286345073L
            ),
            primary = 439889456L
        ),
        LightPalette(
            id = "light-m3-coral",
            name = "Коралл",
            surface = longArrayOf(
                4294966271L, 4294965494L, 4294964466L, 4294962665L, 4294436065L, 4294041563L, 4293646805L,
                4293252048L, 4292857546L, 4292528325L, 4292133823L
            ),
            hues = longArrayOf(
                4280490263L, 4282200624L, 4283779398L, 4286410604L
            ),
            primary = 439954988L
        ),
        LightPalette(
            id = "light-m3-peach",
            name = "Персик",
            surface = longArrayOf(
                4294966271L, 4294965493L, 4294964464L, 4294962661L, 4294370780L, 4293976023L, 4293581521L,
                4293186764L, 4292857542L, 4292463041L, 4292068283L
            ),
            hues = longArrayOf(
                4280424981L, 4282200877L, 4283713859L, 4286345321L
            ),
            primary = 439889449L
        ),
        LightPalette(
            id = "light-m3-sand",
            name = "Песок",
            surface = longArrayOf(
                4294966271L, 4294965490L, 4294964712L, 4294569954L, 4294043609L, 4293648852L, 4293254094L,
                4292859593L, 4292530371L, 4292135870L, 4291741112L
            ),
            hues = longArrayOf(
                4280228627L, 4281938987L, 4283452225L, 4286083430L
            ),
            primary = 439693351L
        ),
        LightPalette(
            id = "light-m3-olive",
            name = "Олива",
            surface = longArrayOf(
                4294901232L, 4294703853L, 4294506475L, 4294111717L, 4293519837L, 4293125079L, 4292795857L,
                4292401356L, 4292006598L, 4291677633L, 4291282876L
            ),
            hues = longArrayOf(
                4279966741L, 4281611565L, 4283124803L, 4285690729L
            ),
            primary = 439365929L
        ),
        LightPalette(
            id = "light-m3-sage",
            name = "Шалфей",
            surface = longArrayOf(
                4294508280L, 4294310901L, 4294113522L, 4293784300L, 4293192420L, 4292797662L, 4292468440L,
                4292073939L, 4291679181L, 4291349960L, 4290955458L
            ),
            hues = longArrayOf(
                4279704857L, 4281349682L, 4282862921L, 4285363055L
            ),
            primary = 439104046L
        ),
        LightPalette(
            id = "light-m3-mint",
            name = "Мята",
            surface = longArrayOf(
                4294442747L, 4294245368L, 4294113525L, 4293718767L, 4293126887L, 4292732129L, 4292402907L,
                4292008406L, 4291679184L, 4291284427L, 4290889925L
            ),
            hues = longArrayOf(
                4279704859L, 4281349684L, 4282797387L, 4285363057L
            ),
            primary = 439038512L
        ),
        LightPalette(
            id = "light-m3-sky",
            name = "Небо",
            surface = longArrayOf(
                4294769919L, 4294441471L, 4294244092L, 4293915126L, 4293322990L, 4292928232L, 4292533730L,
                4292204509L, 4291810007L, 4291480786L, 4291086028L
            ),
            hues = longArrayOf(
                4279770144L, 4281480505L, 4282928208L, 4285493879L
            ),
            primary = 439169333L
        )
    )

    // ---------- DARK (35 тем) ----------
    val dark: List<DarkPalette> = listOf(
        DarkPalette(
            id = "sxr",
            name = "SXR",
            surface = longArrayOf(
                4281350736L, 4281087561L, 4280824131L, 4280560701L, 4280297269L, 4279902510L, 4279507495L,
                4279178272L, 4278783257L, 4278519826L
            ),
            hues = longArrayOf(4294967295L, 3221225471L, 2164260863L, 1291845631L, 872415231L, 452984831L)
        ),
        DarkPalette(
            id = "dark-m3-lavender",
            name = "Лаванда",
            surface = longArrayOf(
                4282926668L, 4282466117L, 4282071102L, 4281610552L, 4281150257L, 4280755499L, 4280360740L,
                4279965982L, 4279505432L, 4278979087L
            ),
            hues = longArrayOf(4294834175L, 4292597213L, 4291084231L, 4285821304L, 4283913050L, 4282334275L)
        ),
        DarkPalette(
            id = "dark-m3-orchid",
            name = "Орхидея",
            surface = longArrayOf(
                4283188554L, 4282728003L, 4282267453L, 4281807158L, 4281346607L, 4280951849L, 4280491555L,
                4280096797L, 4279702038L, 4279110158L
            ),
            hues = longArrayOf(4294965242L, 4292859099L, 4291346117L, 4286083190L, 4284109656L, 4282530881L)
        ),
        DarkPalette(
            id = "dark-m3-rose",
            name = "Роза",
            surface = longArrayOf(
                4283384902L, 4282924351L, 4282464057L, 4282003506L, 4281543212L, 4281148197L, 4280687903L,
                4280293145L, 4279832851L, 4279240971L
            ),
            hues = longArrayOf(4294965496L, 4293186518L, 4291673535L, 4286345073L, 4284306004L, 4282727229L)
        ),
        DarkPalette(
            id = "dark-m3-coral",
            name = "Коралл",
            surface = longArrayOf(
                4283450434L, 4282989883L, 4282529588L, 4282069038L, 4281608744L, 4281148193L, 4280753435L,
                4280358678L, 4279898384L, 4279306504L
            ),
            hues = longArrayOf(4294965494L, 4293252048L, 4291739066L, 4286410604L, 4284437071L, 4282792761L)
        ),
        DarkPalette(
            id = "dark-m3-peach",
            name = "Персик",
            surface = longArrayOf(
                4283385151L, 4282924600L, 4282464049L, 4282003755L, 4281608741L, 4281148447L, 4280688153L,
                4280293395L, 4279833101L, 4279306502L
            ),
            hues = longArrayOf(4294965493L, 4293186764L, 4291739318L, 4286345321L, 4284371532L, 4282793014L)
        ),
        DarkPalette(
            id = "dark-m3-sand",
            name = "Песок",
            surface = longArrayOf(
                4283188796L, 4282728246L, 4282267695L, 4281807401L, 4281346851L, 4280952093L, 4280491799L,
                4280097041L, 4279702283L, 4279110405L
            ),
            hues = longArrayOf(4294965490L, 4292859593L, 4291412147L, 4286083430L, 4284109898L, 4282531124L)
        ),
        DarkPalette(
            id = "dark-m3-olive",
            name = "Олива",
            surface = longArrayOf(
                4282795839L, 4282335544L, 4281940530L, 4281479979L, 4281019685L, 4280624671L, 4280229913L,
                4279835155L, 4279440397L, 4278848518L
            ),
            hues = longArrayOf(4294703853L, 4292401356L, 4290953910L, 4285690729L, 4283717196L, 4282203702L)
        ),
        DarkPalette(
            id = "dark-m3-sage",
            name = "Шалфей",
            surface = longArrayOf(
                4282533956L, 4282073405L, 4281678647L, 4281218096L, 4280823082L, 4280362787L, 4279968029L,
                4279573271L, 4279178513L, 4278651913L
            ),
            hues = longArrayOf(4294310901L, 4292073939L, 4290626237L, 4285363055L, 4283455058L, 4281941819L)
        ),
        DarkPalette(
            id = "dark-m3-mint",
            name = "Мята",
            surface = longArrayOf(
                4282533958L, 4282073408L, 4281613113L, 4281152562L, 4280757548L, 4280362790L, 4279902495L,
                4279573273L, 4279112979L, 4278586379L
            ),
            hues = longArrayOf(4294245368L, 4292008406L, 4290560704L, 4285363057L, 4283455060L, 4281876285L)
        ),
        DarkPalette(
            id = "dark-m3-sky",
            name = "Небо",
            surface = longArrayOf(
                4282664780L, 4282204229L, 4281743678L, 4281283383L, 4280888369L, 4280493610L, 4280033316L,
                4279638558L, 4279243800L, 4278717199L
            ),
            hues = longArrayOf(4294441471L, 4292204509L, 4290691526L, 4285493879L, 4283585882L, 4282007106L)
        ),
        DarkPalette(
            id = "dark-m3-ice",
            name = "Лёд",
            surface = longArrayOf(
                4282337355L, 4281942340L, 4281482045L, 4281021494L, 4280626736L, 4280166185L, 4279771427L,
                4279376669L, 4278981911L, 4278520846L
            ),
            hues = longArrayOf(4294114302L, 4291877340L, 4290364357L, 4285166710L, 4283258457L, 4281745218L)
        ),
        DarkPalette(
            id = "dark-m3-arctic",
            name = "Арктика",
            surface = longArrayOf(
                4282402892L, 4282007878L, 4281547327L, 4281087032L, 4280692018L, 4280297259L, 4279836965L,
                4279442207L, 4279047192L, 4278520848L
            ),
            hues = longArrayOf(4294245119L, 4291942622L, 4290495176L, 4285297528L, 4283323995L, 4281810755L)
        ),
        DarkPalette(
            id = "dark-m3-steel",
            name = "Сталь",
            surface = longArrayOf(
                4282533710L, 4282138695L, 4281678144L, 4281217850L, 4280822835L, 4280428076L, 4279967782L,
                4279573024L, 4279178266L, 4278651665L
            ),
            hues = longArrayOf(4294507007L, 4292073440L, 4290625993L, 4285428346L, 4283520348L, 4281941573L)
        ),
        DarkPalette(
            id = "dark-m3-indigo",
            name = "Индиго",
            surface = longArrayOf(
                4282795599L, 4282335048L, 4281874753L, 4281414202L, 4281019188L, 4280558893L, 4280164135L,
                4279769377L, 4279374618L, 4278848274L
            ),
            hues = longArrayOf(4294703359L, 4292335329L, 4290887882L, 4285624699L, 4283716701L, 4282203461L)
        ),
        DarkPalette(
            id = "dark-neutral-graphite",
            name = "Графит",
            surface = longArrayOf(
                4283058505L, 4282597954L, 4282137660L, 4281742645L, 4281282351L, 4280821800L, 4280427042L,
                4280032284L, 4279637526L, 4279176975L
            ),
            hues = longArrayOf(4294769144L, 4292466390L, 4291018944L, 4285756017L, 4283782228L, 4282268989L)
        ),
        DarkPalette(
            id = "dark-neutral-charcoal",
            name = "Уголь",
            surface = longArrayOf(
                4282664005L, 4282203711L, 4281743160L, 4281348145L, 4280887851L, 4280493093L, 4280098335L,
                4279703577L, 4279243026L, 4278650632L
            ),
            hues = longArrayOf(4294703610L, 4292401112L, 4290953666L, 4285690483L, 4283716950L, 4282203711L)
        ),
        DarkPalette(
            id = "dark-neutral-ash",
            name = "Пепел",
            surface = longArrayOf(
                4283585108L, 4283124557L, 4282664006L, 4282203455L, 4281808440L, 4281348146L, 4280953131L,
                4280492837L, 4280098079L, 4279703321L
            ),
            hues = longArrayOf(4294768891L, 4292466393L, 4290953411L, 4285755764L, 4283782231L, 4282268991L)
        ),
        DarkPalette(
            id = "dark-neutral-slate",
            name = "Сланец",
            surface = longArrayOf(
                4283191122L, 4282730571L, 4282270020L, 4281809726L, 4281414711L, 4280954416L, 4280559402L,
                4280164644L, 4279704350L, 4279309591L
            ),
            hues = longArrayOf(4294441469L, 4292204507L, 4290757061L, 4285493878L, 4283585880L, 4282072641L)
        ),
        DarkPalette(
            id = "dark-neutral-stone",
            name = "Камень",
            surface = longArrayOf(
                4283847503L, 4283386952L, 4282926401L, 4282465851L, 4282005300L, 4281545006L, 4281149991L,
                4280689697L, 4280294939L, 4279900181L
            ),
            hues = longArrayOf(4294965491L, 4292662993L, 4291150011L, 4285886829L, 4283913296L, 4282400058L)
        ),
        DarkPalette(
            id = "dark-neutral-cocoa",
            name = "Какао",
            surface = longArrayOf(
                4283846475L, 4283385925L, 4282925374L, 4282465079L, 4282004529L, 4281544234L, 4281149220L,
                4280688926L, 4280294168L, 4279899410L
            ),
            hues = longArrayOf(4294965493L, 4292924880L, 4291411898L, 4286083180L, 4284109648L, 4282596409L)
        ),
        DarkPalette(
            id = "dark-neutral-smoke",
            name = "Дым",
            surface = longArrayOf(
                4283715669L, 4283189582L, 4282729287L, 4282268736L, 4281873722L, 4281413427L, 4281018412L,
                4280558118L, 4280163360L, 4279768602L
            ),
            hues = longArrayOf(4294899709L, 4292597211L, 4291149765L, 4285821302L, 4283913304L, 4282334529L)
        ),
        DarkPalette(
            id = "dark-neutral-forest",
            name = "Лесной туман",
            surface = longArrayOf(
                4283191373L, 4282730822L, 4282270271L, 4281809976L, 4281349426L, 4280954668L, 4280559653L,
                4280099359L, 4279704601L, 4279309843L
            ),
            hues = longArrayOf(4294441717L, 4292139219L, 4290691773L, 4285494127L, 4283520594L, 4282007355L)
        ),
        DarkPalette(
            id = "dark-neutral-taupe",
            name = "Тауп",
            surface = longArrayOf(
                4283846736L, 4283386185L, 4282925890L, 4282465340L, 4282004789L, 4281544495L, 4281149480L,
                4280689186L, 4280294428L, 4279899670L
            ),
            hues = longArrayOf(4294965495L, 4292793813L, 4291280831L, 4286017904L, 4284044115L, 4282465340L)
        ),
        DarkPalette(
            id = "dark-neutral-midnight",
            name = "Полночь",
            surface = longArrayOf(
                4282796108L, 4282335557L, 4281875262L, 4281480248L, 4281019697L, 4280624939L, 4280230180L,
                4279769886L, 4279375128L, 4278914320L
            ),
            hues = longArrayOf(4294572542L, 4292270044L, 4290822597L, 4285559414L, 4283651417L, 4282072642L)
        ),
        DarkPalette(
            id = "dark-app-github",
            name = "GitHub Dark",
            surface = longArrayOf(
                4282467404L, 4282007109L, 4281546558L, 4281151543L, 4280691249L, 4280296490L, 4279901732L,
                4279506974L, 4279046423L, 4278454029L
            ),
            hues = longArrayOf(4294507007L, 4292138976L, 4290691529L, 4285428346L, 4283520348L, 4282007109L)
        ),
        DarkPalette(
            id = "dark-app-github-dimmed",
            name = "GitHub Dimmed",
            surface = longArrayOf(
                4283981157L, 4283520606L, 4283060055L, 4282599504L, 4282138953L, 4281678402L, 4281283643L,
                4280823092L, 4280428334L, 4280033576L
            ),
            hues = longArrayOf(4294507007L, 4292073441L, 4290625994L, 4285362811L, 4283454813L, 4281941573L)
        ),
        DarkPalette(
            id = "dark-app-vscode",
            name = "VS Code",
            surface = longArrayOf(
                4283782228L, 4283321677L, 4282861126L, 4282400575L, 4281940024L, 4281479730L, 4281084715L,
                4280624421L, 4280229663L, 4279834905L
            ),
            hues = longArrayOf(4294769144L, 4292466646L, 4291018944L, 4285756017L, 4283782484L, 4282268989L)
        ),
        DarkPalette(
            id = "dark-app-discord",
            name = "Discord",
            surface = longArrayOf(
                4283651159L, 4283190608L, 4282730057L, 4282269506L, 4281874492L, 4281414197L, 4281019183L,
                4280558888L, 4280164130L, 4279769372L
            ),
            hues = longArrayOf(4294638077L, 4292401114L, 4290887876L, 4285690485L, 4283716696L, 4282203457L)
        ),
        DarkPalette(
            id = "dark-app-notion",
            name = "Notion",
            surface = longArrayOf(
                4283321677L, 4282861126L, 4282400575L, 4281940024L, 4281479730L, 4281084715L, 4280624421L,
                4280229663L, 4279834905L, 4279440147L
            ),
            hues = longArrayOf(4294769144L, 4292466390L, 4291018944L, 4285756017L, 4283782228L, 4282268989L)
        ),
        DarkPalette(
            id = "dark-app-slack",
            name = "Slack",
            surface = longArrayOf(
                4283912282L, 4283451731L, 4282991436L, 4282530885L, 4282070334L, 4281610039L, 4281215025L,
                4280754730L, 4280359972L, 4279965214L
            ),
            hues = longArrayOf(4294965245L, 4292793567L, 4291280585L, 4286017657L, 4284043868L, 4282530884L)
        ),
        DarkPalette(
            id = "dark-app-spotify",
            name = "Spotify",
            surface = longArrayOf(
                4282795333L, 4282334782L, 4281874488L, 4281479473L, 4281019179L, 4280624420L, 4280229406L,
                4279834648L, 4279374354L, 4278782217L
            ),
            hues = longArrayOf(4294769144L, 4292466390L, 4291018944L, 4285756017L, 4283782228L, 4282268989L)
        ),
        DarkPalette(
            id = "dark-app-telegram",
            name = "Telegram Night",
            surface = longArrayOf(
                4283389535L, 4282928984L, 4282468433L, 4282007882L, 4281547331L, 4281152572L, 4280692021L,
                4280297263L, 4279902504L, 4279507746L
            ),
            hues = longArrayOf(4294441471L, 4291942626L, 4290429644L, 4285231996L, 4283323742L, 4281810503L)
        ),
        DarkPalette(
            id = "dark-app-obsidian",
            name = "Obsidian",
            surface = longArrayOf(
                4283650901L, 4283190350L, 4282729799L, 4282269248L, 4281874234L, 4281413939L, 4281018924L,
                4280558630L, 4280163872L, 4279769114L
            ),
            hues = longArrayOf(4294768891L, 4292466393L, 4290953411L, 4285755764L, 4283782231L, 4282268991L)
        ),
        DarkPalette(
            id = "dark-app-linear",
            name = "Linear",
            surface = longArrayOf(
                4283124818L, 4282664267L, 4282203716L, 4281808701L, 4281348406L, 4280953392L, 4280493097L,
                4280098339L, 4279703581L, 4279243286L
            ),
            hues = longArrayOf(4294637823L, 4292400861L, 4290887879L, 4285624696L, 4283716698L, 4282203459L)
        )
    )

    // ---------- BRAND palette (10 brand-тем + SXR) ----------
    val brand: List<BrandPalette> = listOf(
        BrandPalette(
            id = "sxr",
            name = "SXR",
            primaryLight = 4278228479L, primaryDark = 4278228479L,
            secondaryLight = 4283281663L, secondaryDark = 4283281663L,
            tertiaryLight = 4294967295L, tertiaryDark = 4294967295L
        ),
        BrandPalette(
            id = "brand-m3-lavender",
            name = "Лаванда",
            primaryLight = 4284831119L, primaryDark = 4291804670L,
            secondaryLight = 4284041602L, secondaryDark = 4292660735L,
            tertiaryLight = 4294967295L, tertiaryDark = 4281739101L
        ),
        BrandPalette(
            id = "brand-m3-orchid",
            name = "Орхидея",
            primaryLight = 4286271103L, primaryDark = 4293637613L,
            secondaryLight = 4285416050L, secondaryDark = 4294623995L,
            tertiaryLight = 4294967295L, tertiaryDark = 4282982478L
        ),
        BrandPalette(
            id = "brand-m3-rose",
            name = "Роза",
            primaryLight = 4287384157L, primaryDark = 4294947269L,
            secondaryLight = 4286463569L, secondaryDark = 4294952403L,
            tertiaryLight = 4294967295L, tertiaryDark = 4283768112L
        ),
        BrandPalette(
            id = "brand-m3-coral",
            name = "Коралл",
            primaryLight = 4287646525L, primaryDark = 4294948005L,
            secondaryLight = 4286660402L, secondaryDark = 4294953148L,
            tertiaryLight = 4294967295L, tertiaryDark = 4283834131L
        ),
        BrandPalette(
            id = "brand-m3-peach",
            name = "Персик",
            primaryLight = 4287319844L, primaryDark = 4294948488L,
            secondaryLight = 4286399514L, secondaryDark = 4294953385L,
            tertiaryLight = 4294967295L, tertiaryDark = 4283507712L
        ),
        BrandPalette(
            id = "brand-m3-sand",
            name = "Песок",
            primaryLight = 4286011915L, primaryDark = 4293509484L,
            secondaryLight = 4285156864L, secondaryDark = 4294496120L,
            tertiaryLight = 4294967295L, tertiaryDark = 4282330624L
        ),
        BrandPalette(
            id = "brand-m3-olive",
            name = "Олива",
            primaryLight = 4283786531L, primaryDark = 4290563969L,
            secondaryLight = 4282996760L, secondaryDark = 4291419534L,
            tertiaryLight = 4294967295L, tertiaryDark = 4280825088L
        ),
        BrandPalette(
            id = "brand-m3-sage",
            name = "Шалфей",
            primaryLight = 4280379981L, primaryDark = 4287550897L,
            secondaryLight = 4279262786L, secondaryDark = 4288406719L,
            tertiaryLight = 4294967295L, tertiaryDark = 4278204453L
        ),
        BrandPalette(
            id = "brand-m3-mint",
            name = "Мята",
            primaryLight = 4278217567L, primaryDark = 4286764487L,
            secondaryLight = 4278213971L, secondaryDark = 4287685845L,
            tertiaryLight = 4294967295L, tertiaryDark = 4278204209L
        ),
        BrandPalette(
            id = "brand-m3-sky",
            name = "Небо",
            primaryLight = 4281295500L, primaryDark = 4288400379L,
            secondaryLight = 4280309375L, secondaryDark = 4289976575L,
            tertiaryLight = 4294967295L, tertiaryDark = 4278203219L
        )
    )
}
